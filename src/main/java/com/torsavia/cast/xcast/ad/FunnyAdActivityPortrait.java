/*
 * Adds nothing to FunnyAdActivity; it gives the portrait flow a separate activity class.
 */
package com.torsavia.cast.xcast.ad;

public class FunnyAdActivityPortrait extends FunnyAdActivity {
}
