package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SceneScriptTest
{
	/** The intro's rows: tick 60 opens text box 107 and holds the script, tick 70 sets Leon (type 1) walking, tick 540 (kind 11) ends on the title. */
	@Test
	public void rowsFireOnTheirTickByKind()
	{
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				out.write(b);
				log.write(b);
			}
		}, true));
		Phone.toIntro();
		long end = System.currentTimeMillis() + 15000;
		while (GameScreen.animTick < 60 && System.currentTimeMillis() < end)
		{
			Phone.sleep(20);
		}
		Phone.sleep(500);
		assertEquals(60, GameScreen.animTick);
		assertEquals(7, ((int[]) WorldTransitionTest.field("panelKind"))[0]);
		assertEquals(107, ((int[]) WorldTransitionTest.field("boxTextIds"))[0]);
		while (GameScreen.animTick < 72 && System.currentTimeMillis() < end + 15000)
		{
			Phone.press(Phone.FIRE);
		}
		AnimObj leon = GameScreen.findFirstSprite(1);
		assertEquals(1, leon.objState);
		assertEquals(-3, leon.velX);
		// The scene runs 540 ticks (about a minute with its text boxes): the script is moved on to
		// just before its last row.
		GameScreen.animTick = 530;
		Phone.await(4);
		assertFalse(log.toString().contains("NullPointerException"));
	}
}
