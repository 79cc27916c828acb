/*
 * A Processing sketch where coloured balls drift around a wrap-around playfield above an info bar,
 * and rings drawn around the mouse act as the player. Each frame, draw() advances a tick clock
 * derived from the BPM and plays a click on every beat. It then updates pickups, rings and balls
 * in that order, and draws the info bar last. A ball touched by the outer ring is switched on for
 * the current tick and replays its sound on that tick each measure; a touched pickup sets a new
 * BPM. Ball, Pickup and Radiation read the applet's tick, timing and size fields through their
 * enclosing instance.
 */
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;

public class soundBalls3 extends PApplet {

	// Timer vars
	int tpb = 3;         	// ticks per beat
	int bpmeasure = 4;      // beats per measure
	/**
	 * Set only by setBPM; at 100 BPM it is 60000 / 300 = 200 ms.
	 */
	int mspt;                   // milliseconds per ticks 
	int bpminute;               // beats per minute
	int currentTick = 0;
	/**
	 * Holds milliseconds not yet spent on a tick, so leftover time carries into the next tick
	 * instead of being lost.
	 */
	int millicounter = 0;
	/**
	 * Updated at the end of draw, so millis() - previousmillis elsewhere in a frame measures the
	 * time since the last frame finished.
	 */
	int previousmillis = 0;

	// Sounds
	int soundLimit = 12 - 1;    // sound limiter
	AudioSnippet beatAudio;
	Minim minim;

	// Text
	String fpstext = "INIT";
	String bpmtext = "INIT";
	
	// Drawing
	int infoBarHeight = 70;
	int fpsWidth = 190;
	int bpmWidth = 223;
	
	Radiation radiation;
	Ball[] balls;
	Pickup[] pickups;

	public void settings() {
		// Window
		size(900, 650, OPENGL);
	}

	public void setup() {
		noFill();
		smooth();
		noCursor();

		// BPM
		frameRate(60);
		setBPM(100);

		// Text
		textFont(loadFont("Pinball-Data-48.vlw"));
		textAlign(LEFT);

		// Drawing
		rectMode(CORNER);
		strokeWeight(1);

		// Sounds
		minim = new Minim(this);
		beatAudio = minim.loadSnippet("button2.wav");
		beatAudio.setGain(-80);

		// Ball setup: reposition a new ball once if it collides with an earlier one
		for (int i = 0; i < balls.length; i++) {
			// File names c1.wav to c10.wav and colours 1 to 10 line up with the ten cases in
			// getColour.
			balls[i] = new Ball("c" + (i + 1) + ".wav", getColour(i + 1));
			for (int j = 0; j < i; j++) {
				// The collision check also swaps the two balls' speed and direction, and the
				// repositioned ball is not rechecked, so an overlap can remain.
				if (j != i && this.balls[i].checkForBallCollision(balls[j])) {
					this.balls[i].reposition();
					break;
				}
			}
		}
		
		// Pickups setup
		pickups[0] = new Pickup("100bpm");
		pickups[1] = new Pickup("120bpm");
		pickups[2] = new Pickup("140bpm");
		pickups[3] = new Pickup("160bpm");
		pickups[4] = new Pickup("180bpm");
	}

	public void draw() {
		background(0);

		// TIMER
		millicounter += (millis() - this.previousmillis);
		// At most one tick advances per frame, so a long stall drains one tick per frame; for
		// example, with mspt 200 and 350 ms accumulated, the tick advances and 150 ms carry over.
		if (millicounter >= mspt) {
			currentTick++;
			if (currentTick >= bpmeasure * tpb)
				currentTick = 0;
			millicounter -= mspt;
			// Beats fall on ticks 0, 3, 6 and 9.
			if (currentTick % tpb == 0) {
				beatAudio.rewind();
				beatAudio.play();
			}
		}

		// Pickups and balls test hits against the ring size; rings grow only in radiation.render,
		// so pickups see last frame's rings and balls see this frame's.
		this.doPickups();
		this.radiation.render();
		this.doBalls();

		// DRAW INFO
		drawInfo();

		// UPDATE PREV MILLIS
		previousmillis = millis();
	}

	// SET BPM AND ALSO UPDATE RELATED VARIABLES
	public void setBPM(int bpm) {
		// Integer truncation applies: at 140 BPM, 60000 / 420 = 142.86 becomes 142 ms.
		this.mspt = (int) (60000.0f / (bpm * tpb));
		this.bpminute = bpm;
	}

	// DRAW INFOBAR
	public void drawInfo() {
		// Draw windows
		fill(20); strokeWeight(4); stroke(255);
		rect(2, height - infoBarHeight, fpsWidth, infoBarHeight - 2);
		rect(2 + fpsWidth, height - infoBarHeight, bpmWidth, infoBarHeight - 2);
		rect(2 + fpsWidth + bpmWidth, height - infoBarHeight, width - bpmWidth - fpsWidth - 4, infoBarHeight - 2);

		// Draw FPS and BPM text
		this.drawTextInfo();

		// Draw beat bar
		this.drawBeatInfo();
	}

	// Draw info bar with current time and beats per measure
	public void drawBeatInfo() {
		strokeWeight(4);
		int xpad = 25;
		int startpos = fpsWidth + bpmWidth + xpad;
		// Integer division: (900 - 190 - 223 - 50) / 12 = 36 px per tick cell.
		int xwidth = (width - fpsWidth - bpmWidth - xpad * 2) / (bpmeasure * tpb);
		// 70 * 0.235 = 16.45 px padding above and below the tick lines.
		float ypad = infoBarHeight * ((1 - .53f) / 2);

		// Using <= draws 13 lines, the edges of the 12 cells; beat edges are white and the others
		// grey.
		for (int i = 0; i <= bpmeasure * tpb; i++) {
			if (i % tpb == 0)
				stroke(255);
			else
				stroke(120);
			line(startpos + i * xwidth, height - infoBarHeight + ypad,
					startpos + i * xwidth, height - ypad);
		}

		// Draw current time indicator box
		strokeWeight(1);
		// Centres the box in the cell: with xwidth 36 it starts 6 px in and is 24 px wide.
		float xpos = startpos + currentTick * xwidth + xwidth / 6;
		float ypos = height - infoBarHeight + ypad + 4;
		rect(xpos, ypos, xwidth * 2 / 3, infoBarHeight - 2 * ypad - 8);

		// Draw sounds activated per beat
		strokeWeight(3);
		int temppad = 4;
		// Splits the inner height among the ten balls: (70 - 8 - 32.9) / 10 ≈ 2.9 px per row.
		float vpad = (infoBarHeight - 2 * temppad - 2 * ypad) / balls.length;
		for (int i = 0; i < bpmeasure * tpb; i++) {
			for (int j = 0; j < balls.length; j++) {
				if (balls[j].on[i] == true) {
					stroke(getColour(j + 1));
					xpos = startpos + i * xwidth + xwidth / 4;
					int liney = (int) (ypos + 2 + j * vpad);

					line(xpos, liney, xpos + xwidth / 2, liney);
				}
			}
		}
		strokeWeight(1);
	}
	
	
	
	// DRAW TEXT INFO (FPS AND BPM)
	public void drawTextInfo()
	{
		fpstext = "FPS = " + (int)(frameRate);
		bpmtext = "BPM = " + bpminute;
		fill(255);
		text(fpstext, 20, height - 22);
		text(bpmtext, 210, height - 22);
	}

	// ADVANCE BALL POSITIONS
	// AND DO COLLISION DETECTION ( CHECK = BALL <-> WALL + BALL <-> BALL )
	public void doBalls() {
		for (int i = 0; i < balls.length; i++) {
			this.balls[i].move();
			this.balls[i].checkForSound();
			// The threshold is the value from getOuterRadius, which is a ring diameter, minus 20.
			this.balls[i].checkForPlayerHit(this.radiation.getOuterRadius() - 20);

			// Each pair is tested once per frame; testing both orders would swap the velocities
			// straight back.
			for (int j = i + 1; j < balls.length; j++) {
				this.balls[i].checkForBallCollision(balls[j]);
			}
		}
	}
	
	
	// RENDER, RANDOMLY ACTIVATE AND CHECK PICKUPS
	public void doPickups() {
		
		for (int i = 0; i < this.pickups.length; i++) {
			
			if (this.pickups[i].active) {
				this.pickups[i].render();
				this.pickups[i].checkForPlayerHit(this.radiation.getOuterRadius() - 50);
			}
			else {
				// A pickup for the tempo already in use stays hidden; otherwise it appears with
				// chance 0.001 per frame, about once every 17 seconds at 60 fps.
				if (this.pickups[i].getBPMValue() != this.bpminute)
				{
					if (random(1)<0.001f)
						this.pickups[i].activate();
				}
			}
		}
		
	}
	
	// QUICK AND DIRTY COLOUR SELECTOR (RGB color depending on ball nr (1-10))
	public int getColour(int i) {
		switch (i) {
		case 1:
			return color(160, 0, 0);
		case 2:
			return color(60, 70, 180);
		case 3:
			return color(30, 120, 15);
		case 4:
			return color(255, 120, 0);
		case 5:
			return color(255, 255, 50);
		case 6:
			return color(40, 230, 230);
		case 7:
			return color(100, 0, 100);
		case 8:
			return color(255, 60, 255);
		case 9:
			return color(100, 255, 0);
		case 10:
			return color(120, 80, 30);
		}
		// Any number outside 1 to 10 falls through to black.
		return color(0, 0, 0);
	}

	/**
	 * Closes each ball's snippet and the beat snippet before handing over to PApplet's own
	 * dispose.
	 */
	public void dispose() {
		// close audio
		for (int i = 0; i < this.balls.length; i++)
			this.balls[i].audio.close();
		beatAudio.close();
		super.dispose();
	}

	/**
	 * Class for sound emitting balls
	 */
	class Ball {
		private final soundBalls3 applet;
		
		float xpos, ypos, speed, direction, diameter;
		int colour;
		/**
		 * Milliseconds left during which the ball ignores hits and wobbles instead.
		 */
		int invincCounter;
		
		/**
		 * All three arrays are indexed by tick number within the measure.
		 */
		int[] soundCounters;
		boolean[] soundSounded;
		boolean[] on;
		AudioSnippet audio;

		// Reposition ball randomly
		public void reposition() {
			this.xpos = applet.random(applet.width - 2 * diameter) + diameter;
			this.ypos = applet.random(applet.height - 2 * diameter
					- applet.infoBarHeight)
					+ diameter;
		}

		// Advance the ball and do wall collisions
		public void move() {
			xpos += cos(direction) * speed;
			ypos += sin(direction) * speed;
			float dbor = 0; // doubleborder

			// Leaving one edge puts the ball at the opposite edge; with dbor at 0 this is a plain
			// wrap.
			if (xpos < dbor)
				xpos = applet.width - dbor;
			else if (xpos > applet.width - dbor)
				xpos = dbor;

			// The vertical wrap uses the height above the info bar, so balls never enter it.
			if (ypos < dbor)
				ypos = applet.height - applet.infoBarHeight - dbor;
			else if (ypos > applet.height - applet.infoBarHeight - dbor)
				ypos = dbor;

			render();
		}

		// Draw it
		public void render() {
			applet.fill(colour);
			applet.stroke(colour);
			applet.ellipse(xpos, ypos, diameter, diameter);
		}

		// Collision: ball <-> cursor
		public void checkForPlayerHit(float radius) {
			boolean invincibleNow = false;
			if (invincCounter > 0) {
				// invincibleNow stays true for this call even if the counter drops below zero, so
				// protection ends on the next frame.
				invincCounter -= applet.millis() - applet.previousmillis;
				invincibleNow = true;
			}

			float distance = dist(applet.mouseX, applet.mouseY, xpos, ypos) - diameter / 2;
			if (!invincibleNow && distance < radius) {
				// mark ball as on
				on[applet.currentTick] = true;

				// clear sound vars
				soundCounters[applet.currentTick] = 0;
				soundSounded[applet.currentTick] = false;

				// set invincibility for ball
				float rand = applet.random(1);
				// Protection lasts one, two or three ticks, each with roughly equal chance.
				if (rand < .333f)
					invincCounter = applet.mspt;
				else if (rand > .333f && rand < .667f)
					invincCounter = 2 * applet.mspt;
				else
					invincCounter = 3 * applet.mspt;
			} else if (invincibleNow) {
				// Turns the ball by up to 0.3 radians either way on every protected frame.
				float scatter = applet.random(.6f) - .3f;
				direction += scatter;
			}
		}

		// Collision: ball <-> ball
		public boolean checkForBallCollision(Ball o) {
			// Distance between the circles' edges; zero or less means they touch or overlap.
			float dist = dist(xpos, ypos, o.xpos, o.ypos) - diameter / 2 - o.diameter / 2;

			if (dist <= 0) {
				// Simple: just switch direction and speed
				float thespeed = o.speed;
				o.speed = speed;
				speed = thespeed;

				float dir = o.direction;
				o.direction = direction;
				direction = dir;

				return true;
			} else
				return false;
		}

		// Check for sound to play
		public void checkForSound() {

			// A tick lasts several frames, so soundSounded limits playback to once per tick; the
			// flag for the previous tick is cleared below, wrapping to index 11 at tick 0, so it
			// can play again next measure.
			if (on[applet.currentTick]) {
				blink();

				if (!soundSounded[applet.currentTick]) {
					audio.rewind();
					audio.play();
					soundSounded[applet.currentTick] = true;
					// For example, the 12th play makes the counter 12, which is more than 11, so
					// this tick switches off and its counter restarts.
					soundCounters[applet.currentTick]++;

					// maximum reached, turn the sound off for this tick
					if (soundCounters[applet.currentTick] > applet.soundLimit) {
						on[applet.currentTick] = false;
						soundCounters[applet.currentTick] = 0;
					}
				}
			}

			// sound signaling is done, clear sound signaling flag
			if (applet.currentTick == 0)
				soundSounded[soundSounded.length - 1] = false;
			else
				soundSounded[applet.currentTick - 1] = false;
		}

		// Blink effect
		public void blink() {
			applet.stroke(100);
			applet.fill(0);
			applet.ellipse(xpos, ypos, 1.6f * diameter, 1.6f * diameter);
			applet.stroke(255);
			applet.ellipse(xpos, ypos, 1.3f * diameter, 1.3f * diameter);
			applet.fill(255);
			applet.ellipse(xpos, ypos, diameter, diameter);
			applet.redraw();
		}

		Ball(String sfile, int col) {
			applet = soundBalls3.this;
			
			// Initialize counters and on arrays
			soundCounters = new int[applet.bpmeasure * applet.tpb];
			soundSounded = new boolean[applet.bpmeasure * applet.tpb];
			on = new boolean[applet.bpmeasure * applet.tpb];

			// Speed is 2 to 6 px per frame and diameter 12 to 24 px; diameter must be set before
			// reposition reads it.
			speed = applet.random(4) + 2;
			direction = applet.random(TWO_PI);
			diameter = applet.random(12) + 12;
			reposition();
			colour = col;
			// Uses the applet's minim, so balls can only be built after setup creates it.
			audio = minim.loadSnippet(sfile);
		}
	}

	/**
	 * Class for pickups that set the tempo (BPM) when hit
	 */
	class Pickup
	{
		private final soundBalls3 applet;
		PImage img;
		String imgstring;
		boolean active;
		float xpos, ypos;
		
		int endtime;
		/**
		 * Milliseconds a pickup stays visible after activate.
		 */
		int lifetime = 5000;

		public void render() {

			if (applet.millis() >= endtime)
				deactivate();
			else
				applet.image(img, xpos, ypos);
		}

		public void activate() {
			active = true;
			// Keeps the image inside the window and 60 px clear of the bottom.
			xpos = applet.random(applet.width - img.width);
			ypos = applet.random(applet.height - 60 - img.height);
			endtime = applet.millis() + lifetime;
		}

		public void deactivate() {
			active = false;
		}

		public void checkForPlayerHit(float radius) {
			float imgradius = img.width / 2.0f;
			
			// The centre is found with half the width on both axes.
			float distance = dist(applet.mouseX, applet.mouseY, xpos + imgradius, ypos + imgradius);
			
			if (distance < radius) {
				applet.setBPM(this.getBPMValue());
				deactivate();
			}
		}
		
		public int getBPMValue() {
			// Reads the first three characters, so "100bpm" gives 100.
			return PApplet.parseInt(imgstring.substring(0, 3));
		}

		Pickup(String string) {
			applet = soundBalls3.this;
			
			imgstring = string;
			img = applet.loadImage(imgstring + ".png");
			active = false;
		}
	}
	
	/**
	 * Class for the animation circles around cursor, and their interactions
	 */	
	class Radiation {
		private final soundBalls3 applet;
		
		// Radiation vars
		int nrCircles;
		int[] diameters, graytones;
		int dia_incr, gray_decr;

		Radiation() {
			applet = soundBalls3.this;
			
			nrCircles = 3;
			diameters = new int[nrCircles];
			graytones = new int[nrCircles];
			dia_incr = 1;
			gray_decr = 3;

			// graymul is 85, and diamul is 85 / 3 = 28, so the rings start at diameters 0, 28 and
			// 56 with grey 255, 170 and 85.
			int graymul = 255 / nrCircles;
			int diamul = getMaxRadius() / nrCircles; // initial starting size

			for (int i = 0; i < nrCircles; i++) {
				graytones[i] = 255 - i * graymul;
				diameters[i] = i * diamul;
			}
		}

		public void render() {
			for (int i = 0; i < nrCircles; i++) {
				diameters[i] += dia_incr;
				graytones[i] -= gray_decr;

				// Growing 1 px and fading 3 per frame, a ring resets after 85 frames at about 85
				// px, so the rings cycle outward in turn.
				if (graytones[i] <= 0) {
					diameters[i] = 0;
					graytones[i] = 255;
				}

				applet.stroke(graytones[i]);
				applet.noFill();
				applet.ellipse(applet.mouseX, applet.mouseY, diameters[i],
						diameters[i]);
			}
		}
		
		public int getMaxRadius()
		{
			return dia_incr * (255 / gray_decr);
		}
		
		// Get outer radius
		public int getOuterRadius() {
			// The ring with the lowest grey above 30 is the one that has grown longest while still
			// visible, so its diameter is returned; index starts at -1 and keeps that value if no
			// ring qualifies.
			int graytemp = 255;
			int index = -1;

			for (int i = 0; i < nrCircles; i++) {
				if (graytones[i] < graytemp && graytones[i] > 30) {
					graytemp = graytones[i];
					index = i;
				}
			}

			return diameters[index];
		}
	}

	// ********************************
	// ** MAIN **
	// ********************************
	
	public static void main(String args[]) {
		// Launches the sketch by class name.
		PApplet.main(new String[] { "soundBalls3" });
	}
	
	/**
	 * Runs from the constructor, so the arrays and rings exist before setup fills the arrays.
	 */
	private final void initFields() {
		balls = new Ball[10];
		pickups = new Pickup[5];
		this.radiation = new Radiation();
	}
	
	public soundBalls3() {
		initFields();
	}
}
