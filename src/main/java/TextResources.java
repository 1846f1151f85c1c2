import com.spl.core.Platform;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextResources {
	/** Resource lines are wrapped horizontally given this mode */
	protected int wrapMode;

	/** Language code */
	protected String language;
	/** Variant code following the language code */
	protected String variant;

	/** Text to be shown during loading */
	public String loadingText;
	public String pauseLabel;
	public String resumeLabel;
	public String endLabel;
	public String titleLabel;
	public String backLabel;
	public String menuLabel;
	public String menuHeading;
	public String pauseScreenHeading;

	public String helpCommandsItem;
	public String helpRulesItem;
	public String aboutItem;
	public String startItem;
	public String quitItem;
	public String continueItem;
	public String menuItem;
	public String yesItem;
	public String noItem;
	public String soundOnLabel;
	public String soundOffLabel;
	public String pressCenterText;

	public String [] titleConfirmLines;

	public String [][] helpTexts = new String[3][];

	/**
	 *	Called by result table lookups to split text lines based
	 * 	on \n chars.
	 */
	private String[] splitLines(String text)
	{
		if (text == null)
			return null;
		//count to see how much room to allocate for the array
		int index = -1;
		int count = 1;
		while ((index = text.indexOf('\n', index + 1)) != -1)
			count++;
		String [] lines = new String[count];

		// now start the process of splitting the lines
		int start = 0;
		int i;
		for (i = 0; i < count - 1; i++)
		{
			index = start;
			index = text.indexOf('\n', index);
			lines[i] = text.substring(start, index);
			start = index + 1;
		}
		//get last line
		lines[count - 1] = text.substring(start);
		return lines;
	}


	public TextResources(String languageCode)
	{
		//first check if a variant code was also specified
		if (languageCode != null)
		{
			int index = languageCode.indexOf('-');
			if (index != -1)
			{
				language = languageCode.substring(0, index).toLowerCase();
				String afterLanguage = languageCode.substring(index + 1);
				index = afterLanguage.indexOf('-');
				if (index == -1)
				{
					variant = afterLanguage;
				}
				else
				{
					variant = afterLanguage.substring(index + 1);
				}
			}
			else
			{
				language = languageCode;
			}
		}

		ResourceTable table = new ResourceTable();
		table.load();

		loadingText = table.lookup("Loading");
		pauseLabel = table.lookup("SoftkeyPause");
		resumeLabel = table.lookup("SoftkeyResume");
		endLabel = table.lookup("SoftkeyEnd");
		titleLabel = table.lookup("SoftkeyTitle");
		backLabel = table.lookup("SoftkeyBack");
		menuLabel = table.lookup("SoftkeyMenu");
		table.lookup("StrHiscore");
		menuHeading = table.lookup("StrMenuHeading");

		helpCommandsItem = table.lookup("StrMenuItemHelpCommands");
		helpRulesItem = table.lookup("StrMenuItemHelpRules");
		aboutItem = table.lookup("StrMenuItemAbout");
		startItem = table.lookup("StrMenuItemStart");
		quitItem = table.lookup("StrMenuItemQuit");
		continueItem = table.lookup("StrMenuItemContinueGame");
		menuItem = table.lookup("StrMenuItemMenu");
		yesItem = table.lookup("StrMenuItemYes");
		noItem = table.lookup("StrMenuItemNo");

		pauseScreenHeading = table.lookup("StrPauseScreenHeading");
		soundOnLabel = table.lookup("SoundOn");
		soundOffLabel = table.lookup("SoundOff");
		pressCenterText = table.lookup("PressCenter");
		titleConfirmLines = splitLines(table.lookup("GotoTitleConfirmation"));

		// get all help texts
		for (int i = 0; i < 3; i++)
			helpTexts[i] = splitLines(table.lookup("HelpText" + i));
	}


	public final void wrapText(Font font, int maxWidth)
	{
		maxWidth -= 2 << 1;
		for (int i = 0; i < 3; i++)
		{
			Vector wrappedLines = new Vector(0, 1);

			// process each paragraph
			for (int j = 0; j < helpTexts[i].length; j++)
			{
				String originalText;
				if (helpTexts[i][j].indexOf("%C%") == 0)
					originalText = helpTexts[i][j].substring("%C%".length());
				else
					originalText = helpTexts[i][j];
				String text = originalText.trim();

				// determine indentation level and remove it
				String indents = "";
				while (text.indexOf("%I%") == 0)
				{
					text = text.substring("%I%".length());
					indents += " ";
				}
				text = indents + text;

				// now wrap the text
				boolean done = false;
				while (!done)
				{
					int wrapIndex = -1;
					// mode 0 wraps by words
					if (wrapMode == 0)
					{
						// only try to wrap by words if it will need it
						if (font.stringWidth(text) > maxWidth
							&& text.indexOf(" ", 0) != -1)
						{
							// determine how many words can fit as the target
							int lastIndex = 0;
							int spaceIndex = 0;
							boolean lastLong = false;
							while (!lastLong)
							{
								lastIndex = spaceIndex - 1;
								spaceIndex = text.indexOf(" ", spaceIndex);
								if (spaceIndex == -1 || font.stringWidth(
									text.substring(0, spaceIndex)) > maxWidth)
								{
									lastLong = true;
									// break where there are more words if the
									//		last is too long; a space of the
									//		indent is no break between words
									wrapIndex = (lastIndex >= indents.length())
										? lastIndex : spaceIndex;
								}
								else
								{
									// start next one past the space index
									spaceIndex++;

								}
							}
						}
					}
					else
					{
						// only try to wrap by characters if it will need it
						if (font.stringWidth(text) > maxWidth)
						{
							// determine how many chars can fit as the target
							int lastIndex = 0;
							boolean lastLong = false;
							while (!lastLong)
							{
								lastIndex++;
								if (lastIndex > text.length() || font.stringWidth(
									text.substring(0, lastIndex)) > maxWidth)
								{
									lastLong = true;
									// break before the char that doesn't fit
									wrapIndex = (lastIndex > text.length())
										? -1 : lastIndex - 1;
								}
							}
						}
					}

					if (wrapIndex != -1)
					{
						wrappedLines.addElement(((helpTexts[i][j].indexOf("%C%") != 0) ? "" : "%C%") + text.substring(0, wrapIndex));

						if (wrapMode == 0)
						{
							// cut off the text and words added to this point
							// include indentation text
							text = indents + text.substring(wrapIndex + 1);
						}
						else
						// reassemble parts
						{
							// include indentation text
							text = indents + text.substring(wrapIndex);
						}
					}
					else
					// entire line fit
					{
						wrappedLines.addElement(((helpTexts[i][j].indexOf("%C%") != 0) ? "" : "%C%") + text);
						done = true;
					}
				}
			}

			// copy results back into original array
			helpTexts[i] = new String[wrappedLines.size()];
			for (int j = 0; j < wrappedLines.size(); j++)
			{
				helpTexts[i][j] = (String)wrappedLines.elementAt(j);
			}
			System.gc();
		}
	}

	class ResourceTable
	{
		InputStream input = null;
		Reader reader = null;
		Hashtable table = null;

		public ResourceTable()
		{
			try
			{
				input = Platform.instance.openStream("/local.txt", 1);
				reader = new InputStreamReader(input, "ISO8859_1");
				wrapMode = 0;
			}
			catch (Exception e) {}
		}

		public String lookup(String key)
		{
			Object object = null;
			if ((object = table.get(key + "_" +
				language + "_" + variant)) != null)
			{
				return (String)object;
			}
			else if ((object = table.get(key + "_" + language)) != null)
			{
				return (String)object;
			}
			return (String)table.get(key);
		}

		public void load()
		{
			table = new Hashtable( 17 );

			try
			{
				StringBuffer buffer = new StringBuffer();
				int startEqMarker = -1;
				int endEqMarker = -1;
				int charRead;
				do {

					charRead = reader.read();

					if( charRead != -1 && ( char )charRead != '\n')
					{
						switch( ( char )charRead )
						{
						case '\r':
						case '\t':
						case ' ':
							if (buffer.length() > 0 && (endEqMarker > startEqMarker)) {
								if (buffer.charAt(endEqMarker) != '\n')
									buffer.append( (char)charRead );
							}
							break;
						case '=':
							// simple assumption that only the first is the key
							if (startEqMarker == -1) {
								startEqMarker = buffer.length();
							}
							endEqMarker = buffer.length();
							buffer.append( (char) charRead );
							break;

						case '#':	// comment, need to handle \ continuation
						case '!':
							//if in a key just accumulate as part of the key
							if (buffer.length() == 0 || buffer.charAt(endEqMarker) == '\n') {
								//skip to end of line if starting a new line
								while ((charRead = reader.read()) != -1 &&
									(char)charRead != '\n') {}
									break;
							}
							//otherwise behave like empty handling
						default:
							endEqMarker = buffer.length();
							buffer.append( (char) charRead );
						}
					}
					else if (endEqMarker >= 0 && startEqMarker >= 0 && buffer.charAt(endEqMarker) == '\\')
					{
						//handle \ continuations
						buffer.setCharAt(endEqMarker, '\n');
						// \\\n case
						buffer.setLength(endEqMarker + 1);
					}
					else if (startEqMarker == -1)
					{
						// empty line / premature newline case
						startEqMarker = -1;
						endEqMarker = -1;
						buffer.setLength(0);
					}
					else
					{
						//handle locale filter
						buffer.setLength(endEqMarker + 1);
						String bufferString = buffer.toString();
						String key = bufferString.substring( 0, startEqMarker ).trim();

						int localeIndex = key.indexOf('_');
						if (localeIndex != -1) {
							localeIndex++;
							String keyVariant = key.substring(localeIndex);
							if ((variant == null || keyVariant.indexOf('_') == -1
								|| !keyVariant.equals(language + "_" + variant))
								&& !keyVariant.equals(language)) {
								//skip this key
								//reset and re-use the next buffer
								endEqMarker = -1;
								startEqMarker = -1;
								buffer.setLength(0);
								continue;
							}
						}

						//otherwise store key -> value and reset markers and buffer
						String value = bufferString.substring( startEqMarker + 1 );
						table.put(key, value);
						endEqMarker = -1;
						startEqMarker = -1;
						buffer.setLength(0);
					}
				} while ( charRead != -1 );
				input.close();
			}
			catch (Exception e) { }
		}
	}

} // TextResources
