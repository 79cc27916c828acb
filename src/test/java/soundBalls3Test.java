/*
 * Tests a Processing sketch of moving balls, tempo pickups and a beat by driving its one running
 * instance. The test thread hands work to inFrame, which queues a FutureTask that FrameHook.pre
 * runs on the animation thread before the next draw(). inFrame then waits up to 10 seconds for the
 * task and rethrows assertion errors as they are. timedFrame chains two such tasks so that one
 * draw() falls between setup and check, with the beat timer forced due or held. The sketch, its
 * balls and the mouse are shared across tests, which park the mouse at -1000, off the 900 by 650
 * field, and dispose runs last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ddf.minim.AudioSnippet;
import processing.core.PApplet;

// Runs the real sketch, started as main() starts it, once for all tests.
// Work that touches the sketch's state runs on its animation thread, just before a draw().
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class soundBalls3Test {

	/**
	 * Set once in start and shared by every test, so state one test leaves behind is seen by the
	 * next.
	 */
	static soundBalls3 sketch;
	/**
	 * A concurrent queue, because the test thread adds tasks while the animation thread polls
	 * them.
	 */
	static final Queue<FutureTask<Void>> frameTasks = new ConcurrentLinkedQueue<>();

	public static class FrameHook {
		public void pre() {
			// Runs only the tasks present when pre starts, so a task queued meanwhile waits for
			// the next frame and a draw() always separates two chained inFrame calls.
			for (int queued = frameTasks.size(); queued > 0; queued--)
				frameTasks.poll().run();
		}
	}

	static void inFrame(Runnable work) throws Exception {
		FutureTask<Void> task = new FutureTask<>(work, null);
		frameTasks.add(task);
		try {
			// Throws TimeoutException if no frame picks the task up within 10 seconds.
			task.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwraps Errors, so a failed assertion inside the frame reports as itself; other
			// exceptions stay wrapped.
			if (e.getCause() instanceof Error error)
				throw error;
			throw e;
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Polls every 2 ms and fails with "timed out" once 10 seconds have passed.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(2);
		}
	}

	// Runs setup, then a frame whose beat timer steps one tick on when due and else holds, then check
	static void timedFrame(boolean due, Runnable setup, Runnable check) throws Exception {
		inFrame(() -> {
			setup.run();
			sketch.millicounter = due ? sketch.mspt : 0;
			sketch.previousmillis = sketch.millis();
		});
		// Queued only after the setup task has finished, so it runs in a later pre, after at least
		// one draw().
		inFrame(check);
	}

	// A sound parked, paused at its start, has been played since when it plays or has run to its end
	static void park(AudioSnippet audio) {
		audio.pause();
		audio.rewind();
	}

	static boolean played(AudioSnippet audio) {
		// A parked sound that has finished playing sits at its end, so that position also counts
		// as played.
		return audio.isPlaying() || audio.position() == audio.length();
	}

	@BeforeAll
	static void start() throws Exception {
		sketch = new soundBalls3();
		// Makes Processing call FrameHook.pre on the animation thread at the start of every frame.
		sketch.registerMethod("pre", new FrameHook());
		PApplet.runSketch(new String[] { "soundBalls3" }, sketch);
		// Waits past 30 frames so setup() has finished before any test reads the sketch.
		waitFor(() -> sketch.frameCount > 30);
	}

	@Test
	@Order(1)
	void startOpensTheFieldWithTenBallsFivePickupsAndTheInfoBar() throws Exception {
		inFrame(() -> {
			assertEquals(900, sketch.width);
			assertEquals(650, sketch.height);
			assertEquals(PApplet.OPENGL, sketch.sketchRenderer());
			assertEquals(10, sketch.balls.length);
			for (int i = 0; i < 10; i++) {
				assertNotNull(sketch.balls[i].audio);
				assertEquals(sketch.getColour(i + 1), sketch.balls[i].colour);
			}
			assertEquals(5, sketch.pickups.length);
			for (soundBalls3.Pickup pickup : sketch.pickups)
				assertTrue(pickup.img.width > 0);
			assertEquals(100, sketch.bpminute);
			assertEquals("BPM = 100", sketch.bpmtext);
			assertTrue(sketch.fpstext.startsWith("FPS = "));
			// Moves the pointer off the field before the other tests run.
			sketch.mouseX = sketch.mouseY = -1000;
		});
	}

	@Test
	void beatTimerWalksTwelveTicksAtTheBpmAndPlaysTheBeat() throws Exception {
		inFrame(() -> sketch.setBPM(180));
		// mspt is 60000 / (bpm * 3) in integer division: 180 gives 111, and 100 gives 200.
		assertEquals(60000 / 540, sketch.mspt);
		inFrame(() -> sketch.setBPM(100));
		assertEquals(200, sketch.mspt);
		assertEquals(-80, sketch.beatAudio.getGain(), 0.01);

		int[] tick = new int[1];
		// Odd steps are due, so 13 steps move the tick 13 times and it wraps once past 11.
		for (int step = 0; step < 26; step++) {
			boolean due = step % 2 == 1;
			timedFrame(due, () -> {
				tick[0] = sketch.currentTick;
				park(sketch.beatAudio);
			}, () -> {
				int now = due ? (tick[0] + 1) % 12 : tick[0];
				assertEquals(now, sketch.currentTick);
				assertTrue(sketch.millicounter < sketch.mspt);
				// The beat plays only on a due step landing on tick 0, 3, 6 or 9; for example,
				// tick 11 steps to 0 and plays.
				assertEquals(due && now % 3 == 0, played(sketch.beatAudio), "beat at tick " + now);
			});
		}
	}

	@Test
	void radiationReachIsTheFaintestVisibleCircle() throws Exception {
		soundBalls3.Radiation radiation = sketch.new Radiation();
		radiation.graytones = new int[] { 255, 170, 85 };
		radiation.diameters = new int[] { 0, 28, 56 };
		assertEquals(56, radiation.getOuterRadius());
		radiation.graytones[2] = 30;
		// A faintest tone of 30 no longer counts as visible, so the reach drops to the next
		// diameter.
		assertEquals(28, radiation.getOuterRadius());

		int[] previous = { -1 }, grew = { 0 };
		for (int frame = 0; frame < 90; frame++) {
			inFrame(() -> {
				int reach = sketch.radiation.getOuterRadius();
				int[] diameters = sketch.radiation.diameters;
				assertTrue(reach == diameters[0] || reach == diameters[1] || reach == diameters[2]);
				assertTrue(reach >= 0 && reach <= sketch.radiation.getMaxRadius());
				// previous starts at -1, so a reach of 0 in the first frame counts as growth; more
				// than 60 steps of exactly one in 90 frames shows a steady expansion.
				if (reach == previous[0] + 1)
					grew[0]++;
				previous[0] = reach;
			});
		}
		assertTrue(grew[0] > 60, "grew in " + grew[0] + " of 90 frames");
	}

	@Test
	void ballsWrapAtTheFieldEdgesAndSwapMotionWhenTheyTouch() throws Exception {
		inFrame(() -> {
			soundBalls3.Ball ball = sketch.balls[0];
			float bottom = sketch.height - sketch.infoBarHeight;
			ball.speed = 3;
			ball.direction = 0;
			ball.xpos = sketch.width - 1;
			ball.ypos = 100;
			ball.move();
			// From 899, a step of 3 wraps to 0, not to 2.
			assertEquals(0, ball.xpos, 0.01);
			ball.direction = PApplet.PI;
			ball.move();
			assertEquals(sketch.width, ball.xpos, 0.01);
			ball.direction = PApplet.HALF_PI;
			ball.ypos = bottom - 1;
			ball.move();
			assertEquals(0, ball.ypos, 0.01);
			ball.direction = -PApplet.HALF_PI;
			ball.move();
			assertEquals(bottom, ball.ypos, 0.01);

			soundBalls3.Ball other = sketch.balls[1];
			other.xpos = ball.xpos + 1000;
			other.speed = 5;
			other.direction = 1;
			// Balls 1000 apart don't touch, and nothing is swapped.
			assertFalse(ball.checkForBallCollision(other));
			assertEquals(3, ball.speed);
			other.xpos = ball.xpos + ball.diameter / 2;
			other.ypos = ball.ypos;
			assertTrue(ball.checkForBallCollision(other));
			assertEquals(5, ball.speed);
			assertEquals(1, ball.direction);
			assertEquals(3, other.speed);
			// Touching balls trade speed and direction: ball takes 5 and 1, other takes 3 and the
			// -HALF_PI ball last moved in.
			assertEquals(-PApplet.HALF_PI, other.direction);

			// in a frame, a touching pair swaps once, not back again
			for (int k = 2; k < 10; k++) {
				// Spreads the other balls along y = 50, away from the pair at 450, 300.
				sketch.balls[k].xpos = 50 + 80 * k;
				sketch.balls[k].ypos = 50;
			}
			ball.invincCounter = other.invincCounter = 0;
			ball.xpos = other.xpos = 450;
			ball.ypos = other.ypos = 300;
			sketch.doBalls();
			// The direct call left ball at 5 and other at 3, so 3 and 5 here mean doBalls swapped
			// them once.
			assertEquals(3, ball.speed);
			assertEquals(5, other.speed);
		});
	}

	@Test
	void radiationRecordsABallOnTheCurrentTickThenItIsInvincible() throws Exception {
		soundBalls3.Ball ball = sketch.balls[2];
		inFrame(() -> {
			ball.on = new boolean[12];
			ball.invincCounter = 0;
			// Puts the ball under the pointer so the radiation reaches it in the next frame.
			ball.xpos = sketch.mouseX = 450;
			ball.ypos = sketch.mouseY = 300;
		});
		inFrame(() -> {
			assertTrue(ball.on[sketch.currentTick]);
			int mspt = sketch.mspt;
			Set<Integer> invincible = new HashSet<>();
			for (int hit = 0; hit < 30; hit++) {
				invincible.add(ball.invincCounter);
				ball.invincCounter = 0;
				ball.checkForPlayerHit(1000);
			}
			// Thirty hits produce one, two or three ticks of invincibility and no other value.
			assertEquals(Set.of(mspt, 2 * mspt, 3 * mspt), invincible);

			ball.on = new boolean[12];
			float direction = ball.direction;
			ball.checkForPlayerHit(1000);
			assertFalse(ball.on[sketch.currentTick]);
			// A hit with the tick unmarked leaves it unmarked but turns the ball.
			assertNotEquals(direction, ball.direction);
			sketch.mouseX = sketch.mouseY = -1000;
		});
	}

	@Test
	void aMarkedBallPlaysOnceATickUntilItsTwelfthPlay() throws Exception {
		soundBalls3.Ball ball = sketch.balls[3];
		// One run starts a play short of soundLimit and one run starts at soundLimit.
		for (int plays : new int[] { sketch.soundLimit - 1, sketch.soundLimit }) {
			int[] tick = new int[1];
			for (int frame = 0; frame < 2; frame++) {
				boolean first = frame == 0;
				timedFrame(false, () -> {
					if (first) {
						sketch.mouseX = sketch.mouseY = -1000;
						tick[0] = sketch.currentTick;
						ball.on[tick[0]] = true;
						ball.soundSounded[tick[0]] = false;
						ball.soundCounters[tick[0]] = plays;
					}
					park(ball.audio);
				}, () -> {
					boolean last = plays == sketch.soundLimit;
					// The timer is held, so the tick stays the same and the sound plays only in
					// the first frame.
					assertEquals(first, played(ball.audio));
					assertEquals(!last, ball.on[tick[0]]);
					// Below the limit a play raises the counter by one; at the limit the mark is
					// cleared and the counter resets to 0.
					assertEquals(last ? 0 : plays + 1, ball.soundCounters[tick[0]]);
				});
			}
		}
	}

	@Test
	void tempoPickupsSetTheBpmExpireAndNeverShowTheCurrentOne() throws Exception {
		// The five pickups offer 100, 120, 140, 160 and 180 BPM.
		for (int i = 0; i < 5; i++)
			assertEquals(100 + 20 * i, sketch.pickups[i].getBPMValue());

		soundBalls3.Pickup pickup = sketch.pickups[2];
		inFrame(() -> {
			sketch.setBPM(100);
			pickup.activate();
			assertEquals(5000, pickup.endtime - sketch.millis(), 20);
			sketch.mouseX = (int) pickup.xpos + 20;
			// Places the pointer 20 px inside the pickup, then waits up to 10 seconds for it to go
			// inactive.
			sketch.mouseY = (int) pickup.ypos + 20;
		});
		waitFor(() -> !pickup.active);
		inFrame(() -> {
			assertEquals(140, sketch.bpminute);
			// 140 BPM gives 60000 / 420 = 142 ms per tick.
			assertEquals(60000 / 420, sketch.mspt);
			sketch.mouseX = sketch.mouseY = -1000;
			pickup.activate();
			// Puts the end time in the past, so the next frame expires the pickup without changing
			// the BPM.
			pickup.endtime = sketch.millis() - 1;
		});
		inFrame(() -> {
			assertFalse(pickup.active);
			assertEquals("BPM = 140", sketch.bpmtext);
			boolean[] shown = new boolean[5];
			// Over 20000 rounds every other pickup shows at least once, but the one offering the
			// current 140 never does.
			for (int i = 0; i < 20000; i++) {
				for (soundBalls3.Pickup p : sketch.pickups)
					p.deactivate();
				sketch.doPickups();
				for (int p = 0; p < 5; p++)
					shown[p] |= sketch.pickups[p].active;
			}
			for (int p = 0; p < 5; p++)
				assertEquals(p != 2, shown[p]);
		});
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void disposeClosesTheBallAndBeatSounds() {
		sketch.dispose();
		for (soundBalls3.Ball ball : sketch.balls)
			assertThrows(NullPointerException.class, ball.audio::play);
		assertThrows(NullPointerException.class, sketch.beatAudio::play);
	}
}
