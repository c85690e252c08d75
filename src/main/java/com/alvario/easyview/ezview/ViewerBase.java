/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.alvario.easyview.ezview;

public abstract class ViewerBase {
}
