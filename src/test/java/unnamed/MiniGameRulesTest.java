package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameRulesTest
{
	@BeforeClass
	public static void toMiniGame()
	{
		WorldTransitionTest.toMiniGame();
	}

	/** Phase 1: a throw inside the spot is caught and adds one damage, one outside is lost; phase 2: a hit takes the damage off the fruit, a miss leaves it. */
	@Test
	public void a_pressesAreJudgedAgainstTheSweetSpotInBothPhases()
	{
		WorldTransitionTest.throwInSpot(true);
		awaitLanding();
		assertEquals(1, GameScreen.hitDamage);
		WorldTransitionTest.throwInSpot(false);
		awaitLanding();
		assertEquals(1, GameScreen.hitDamage);
		// Leon's jump onto the fruit adds one more once the rescued followers are all thrown.
		AnimObj.trailCount = 0;
		WorldTransitionTest.awaitSecondPhase();
		assertEquals(2, GameScreen.hitDamage);
		WorldTransitionTest.throwInSpot(true);
		assertEquals(144 - 2, GameScreen.fruitHealth);
		WorldTransitionTest.throwInSpot(false);
		assertEquals(144 - 2, GameScreen.fruitHealth);
		assertTrue(GameScreen.fruitShake > 0);
	}

	/** When the countdown runs out the round is lost: banner, then the same world's map. */
	@Test
	public void b_timeoutReturnsToTheMapUnbeaten() throws Exception
	{
		// The countdown is 1062 ticks (about 90 s): it is set to its last ticks.
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("ticksLeft");
		f.setAccessible(true);
		f.setInt(null, 3);
		long end = System.currentTimeMillis() + 5000;
		while (GameScreen.sideOnState != 2 && System.currentTimeMillis() < end)
		{
			Phone.sleep(20);
		}
		assertEquals(2, GameScreen.sideOnState);
		WorldTransitionTest.awaitPanel();
		Phone.press(Phone.FIRE);
		Phone.await(9);
		assertEquals(0, GameScreen.currentWorld);
	}

	private static void awaitLanding()
	{
		long end = System.currentTimeMillis() + 10000;
		while (((Boolean) WorldTransitionTest.field("babyInFlight")).booleanValue() && System.currentTimeMillis() < end)
		{
			Phone.sleep(20);
		}
		assertTrue(!((Boolean) WorldTransitionTest.field("babyInFlight")).booleanValue());
	}
}
