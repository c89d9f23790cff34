package unnamed;

/**
 * Level result flags and score that GameScreen clears whenever a level or the progress starts
 * over; they are only written, nothing reads them.
 */
final class Level
{
	static boolean cleared;
	static boolean failed;
	static int score;
}
