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
		Phone.start();
		Phone.await(24);
		Phone.press(Phone.FIRE);
		Phone.await(26);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(17);
		assertEquals(1, GameScreen.animIndex);
		int tick = GameScreen.animTick;
		Phone.sleep(1000);
		assertTrue(GameScreen.animTick > tick);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(4);
		assertNull(GameScreen.effects);
	}
}
