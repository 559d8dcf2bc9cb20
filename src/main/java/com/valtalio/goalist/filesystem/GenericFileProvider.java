/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.valtalio.goalist.filesystem;

public class GenericFileProvider extends androidx.core.content.FileProvider {}
