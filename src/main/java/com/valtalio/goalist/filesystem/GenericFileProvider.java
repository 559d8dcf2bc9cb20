package com.valtalio.goalist.filesystem;

/**
 * Adds no members; all behaviour is inherited.
 */
public class GenericFileProvider extends a.f.e.b_2 {}
