/*
 * Declares an empty Repository class that has no fields or methods.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.repo;

public class Repository {

}
