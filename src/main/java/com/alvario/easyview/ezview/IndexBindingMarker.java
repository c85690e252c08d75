/*
 * An empty abstract class with no fields or methods of its own.
 */
package com.alvario.easyview.ezview;

public abstract class IndexBindingMarker {
}
