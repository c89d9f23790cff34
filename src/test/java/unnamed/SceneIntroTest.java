/*
 * Boots into the intro scene (animIndex 1), checks that its tick advances over a second, then
 * skips with the right soft key to the title, which leaves no scene objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneIntroTest
{
	@Test
	public void introPlaysAtBootAndSkipsToTheTitle()
	{
		Phone.toIntro();
		assertEquals(1, GameScreen.animIndex);
		int tick = GameScreen.animTick;
		Phone.sleep(1000);
		assertTrue(GameScreen.animTick > tick);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(4);
		assertNull(GameScreen.sceneObjects);
	}
}
