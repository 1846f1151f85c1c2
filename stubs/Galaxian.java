/**
 *	Stand-in for the emulated arcade game, which is not part of
 *	this project: it holds only the game mode that SfxPlayer reads.
 */
public class Galaxian
{
	public int gameMode;
}
