/*
 * Empty abstract type with no fields or methods.
 */
package com.alvario.easyview.dialog;

public abstract class AbstractDialog  {}
