import static org.junit.jupiter.api.Assertions.*;

import java.util.Queue;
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

import processing.core.PApplet;

// Runs the real sketch, started as main() starts it, once for all tests.
// Work that touches the sketch's state runs on its animation thread, just before a draw().
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class soundBalls3Test {

	static soundBalls3 sketch;
	static final Queue<FutureTask<Void>> frameTasks = new ConcurrentLinkedQueue<>();

	public static class FrameHook {
		public void pre() {
			for (int queued = frameTasks.size(); queued > 0; queued--)
				frameTasks.poll().run();
		}
	}

	static void inFrame(Runnable work) throws Exception {
		FutureTask<Void> task = new FutureTask<>(work, null);
		frameTasks.add(task);
		try {
			task.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error error)
				throw error;
			throw e;
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(2);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		if (sketch != null)
			return;
		sketch = new soundBalls3();
		sketch.registerMethod("pre", new FrameHook());
		PApplet.runSketch(new String[] { "soundBalls3" }, sketch);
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
			sketch.mouseX = sketch.mouseY = -1000;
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
