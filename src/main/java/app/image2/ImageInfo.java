/*
 * Plain holder for an image's layer count, width, height, scale and color mode; the sized
 * constructor sets scale to 1 and RGB.
 */
package app.image2;

import imaging.ColorMode;

public class ImageInfo
{
	int layers;
	int width;
	int height;
	int scale;
	ColorMode colorMode;
	
	public ImageInfo() {}
	public int getLayers() { return layers; }
	public int getHeight() { return height; }
	public int getWidth() { return width; }
	
	public ImageInfo( int theWidth, int theHeight )
	{
		width = theWidth;
		height = theHeight;
		scale = 1;
		colorMode = ColorMode.RGB;
	}
}
