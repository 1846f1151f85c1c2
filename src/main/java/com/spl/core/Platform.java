package com.spl.core;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 *	Gives the game the services of the device: the MIDlet's
 *	app properties, its display and the resources of its jar.
 */
public class Platform
{
	public static Platform instance;

	private final MIDlet midlet;
	private Display display;

	public Platform(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**	Gets the display of the MIDlet. */
	public void initialize()
	{
		display = Display.getDisplay(midlet);
	}

	/**
	 *	Returns an app property of the MIDlet, or null.
	 *
	 *	@param mode the kind of property; all come from the MIDlet here
	 */
	public String getProperty(String name, int mode)
	{
		return midlet.getAppProperty(name);
	}

	/**	Loads an image from the jar. */
	public Image loadImage(String name, int mode) throws IOException
	{
		return Image.createImage(name);
	}

	/**
	 *	Opens a resource of the jar; a name without a leading
	 *	slash is taken from the jar's root.
	 *
	 *	@param mode the kind of resource; all come from the jar here
	 *	@exception IOException if there is no such resource
	 */
	public InputStream openStream(String name, int mode) throws IOException
	{
		if (!name.startsWith("/"))
			name = "/" + name;
		InputStream stream = Platform.class.getResourceAsStream(name);
		if (stream == null)
			throw new IOException("no resource " + name);
		return stream;
	}

	public void setCurrent(Displayable displayable)
	{
		display.setCurrent(displayable);
	}
}
