/*
 * Runs a Processing sketch that colors the segments of a pie wheel and plays them back as a
 * looping melody through SoundCipher. mousePressed sets the current segment (what) and the color
 * to apply (pick, picko). draw copies that color into fields and fieldso every frame, then paints
 * the wheel, photo previews and controls. While play is even, draw samples one wheel pixel every
 * tempo frames and turns one of its RGB channels into a note. Colors come from a swatch image or a
 * loaded photo, chosen by the swatcheson and photoon flags, and hidden images are parked at
 * negative coordinates.
 */
import arb.soundcipher.SoundCipher;

import java.io.File;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class chroma_loops_smaller extends PApplet {

	SoundCipher sc = new SoundCipher(this);

	/**
	 * Layout offset: most coordinates below subtract redu or redu2 (60), so the swatch panel sits
	 * at 840 - redu2 = 780.
	 */
	float redu = 30;
	float redu2 = 2 * redu;
	float shiftx = 40;
	float shifty = 40;
	float shiftm = 50;
	int num;
	/**
	 * Pie radius; cpie = rad + shiftx = 390 is both the x and y of the wheel center.
	 */
	float rad = 350;
	/**
	 * Per-segment fill and outline colors, reallocated whenever num changes so their length always
	 * equals num.
	 */
	int[] fields;
	int[] fieldso;
	/**
	 * Segment currently receiving pick, or -1 when none is selected.
	 */
	int what;
	float cpie = rad + shiftx;
	float res;
	float finalres;
	int white;
	int black;
	int gray1;
	int gray2;
	int black2;
	int pick;
	int picko;
	int whatmarker;
	int pickpick;
	/**
	 * Set when a wheel press selected a segment, so the next color press colors that segment
	 * instead of advancing.
	 */
	boolean segmenton;

	PImage img;
	float markx;
	float marky;
	float re;
	float gr;
	float bl;
	float rgb;
	int[] allcolors = new int[180];
	PImage cont;
	PImage editimg;
	PFont font;
	/**
	 * Allowed segment counts; each divides 360, so the integer division 360 / num in mousePressed
	 * is exact.
	 */
	int[] numseg = { 2, 4, 6, 8, 12, 15, 18, 20, 24, 30, 36, 40, 45 };
	int numcount;
	boolean edit;
	int editcount;
	float editx;
	float edity;
	boolean check = false;
	PImage pause;
	float pausex;
	float pausey;
	/**
	 * Odd means stopped and even means playing; starting at 3 leaves playback off.
	 */
	int play;
	boolean swatcheson;
	boolean photoon;
	float buttx;
	float butty;
	float loadpx;
	float loadpy;
	float swx;
	float swy;

	/**
	 * Pitch range that each 0..255 color channel is mapped onto.
	 */
	float low = 21;
	float high = 108;
	int playcolor;
	float rr;
	float gg;
	float bb;
	float rrr;
	float ggg;
	float bbb;
	int tempo;

	float xcol;
	float ycol;
	int countnum;

	float ang;
	float ang2;
	/**
	 * Sampling radius for playback, between the 75 px hub and the rim at rad.
	 */
	float rad2 = 300;
	int tempocount;
	/**
	 * Frames between notes, indexed by tempocount - 1, so more lit bars give fewer frames and a
	 * faster loop.
	 */
	int[] tempoval = { 17, 15, 13, 11, 9, 7, 5 };

	PImage photo;
	int photopick1;
	int photopick2;
	float phs1 = 5;
	float phs2 = 25;
	float photoorx = 2 * rad + 2 * shiftx;
	float photoory = shifty;
	float imw;
	float imh;
	float rat;
	/**
	 * Aspect ratio of the 225 x 150 preview box.
	 */
	float ratm = 1.5f;
	PImage load;
	PImage footer;
	PImage rest;
	PImage swatchesp;
	
	int maincounter;
	int markerframes;

	public void setup() {

		// Index 4 starts the wheel at 12 segments.
		numcount = 4;
		num = numseg[numcount];
		fields = new int[num];
		fieldso = new int[num];
		white = color(255);
		black = color(0);
		gray1 = color(230);
		gray2 = color(50);
		black2 = color(20);

		// black2 fill with a gray2 outline marks an uncolored segment; mousePressed tests picked
		// pixels against black2.
		for (int x = 0; x < num; x++) {
			fields[x] = black2;
			fieldso[x] = gray2;
		}

		cont = loadImage("controls.png");
		editimg = loadImage("edit.png");
		markx = -100;
		marky = -100;
		what = -1;
		font = loadFont("Gotham-Book-12.vlw");
		textFont(font);
		textSize(12);
		editcount = 3;
		edit = false;

		background(black);
		// Samples a 5 x 36 grid starting at x 780 + 5 and y 40 + 5, with 45 px columns and 15 px
		// rows.
		for (int y = 0; y < 36; y++) {
			for (int x = 0; x < 5; x++) {
				allcolors[y * 5 + x] = get(PApplet.parseInt(shiftx * 2 + rad * 2 + x * 45 + 5),
						PApplet.parseInt(shifty + y * 15 + 5));
			}
		}
		pause = loadImage("pause.png");
		footer = loadImage("footer.png");
		// Pause icon starts offscreen because play starts odd.
		pausex = -500;
		pausey = -500;
		play = 3;
		// Overwritten in draw from tempocount; tempocount 5 gives tempoval[4] = 9 frames.
		tempo = tempoval[1];
		tempocount = 5;
		load = loadImage("load.png");
		rest = loadImage("rest.png");
		swatchesp= loadImage("swatches.png");
		maincounter=0;

		swatcheson = true;
		photoon = false;
		buttx = 1000 - redu2;
		butty = 853 - redu2;
		loadpx = 899 - redu2;
		loadpy = 853 - redu2;
		swx = 840 - redu2;
		swy = shifty;
	}

	public void draw() {

		background(black);
		num = numseg[numcount];
		for (int x = 0; x < num; x++) {

			if (x == what) {
				fields[x] = pick;
				fieldso[x] = picko;
			}
		}

		// Each segment is a PIE arc spanning TWO_PI / num, rotated clockwise from angle 0 by its
		// index.
		for (int x = 0; x < num; x++) {
			pushMatrix();
			translate(cpie, cpie);
			rotate(TWO_PI / num * x);
			fill(fields[x]);
			strokeWeight(2);
			stroke(fieldso[x]);
			arc(0, 0, rad * 2, rad * 2, 0, TWO_PI / num, PApplet.PIE);
			popMatrix();
		}

		fill(0);
		noStroke();
		ellipse(cpie, cpie, 150, 150);

		// Dot at radius 65 in the middle of the current segment, or segment 0 when none.
		if (what == -1) {
			whatmarker = 0;
		} else {
			whatmarker = what;
		}
		pushMatrix();
		translate(cpie, cpie);
		rotate(TWO_PI / num * whatmarker + TWO_PI / num / 2);
		noStroke();
		fill(180);
		ellipse(65, 0, 5, 5);
		popMatrix();

		// Scales the photo to cover the 225 x 150 box and centers the overflow, e.g. 800 x 600
		// gives rat 1.333, so 225 x 168 drawn 9 px higher.
		if (photo != null) {
			imw = photo.width;
			imh = photo.height;
			rat = imw / imh;

			if (rat == ratm) {
				image(photo, photoorx, photoory, 225, 150);
			}

			if (rat < ratm) {
				int iw = 225;

				int ih = PApplet.parseInt(iw / rat);
				int dif = (ih - 150) / 2;
				
				image(photo, photoorx, photoory - dif, iw, ih);
			}

			if (rat > ratm) {
				int ih = 150;
				
				int iw = PApplet.parseInt(ih * rat);
				int dif = (iw - 225) / 2;
				image(photo, photoorx - dif, photoory, iw, ih);
			}

		}

		// masks to hide photo edges
		noStroke();
		// Black masks cover the parts of the scaled photo that overflow the preview box.
		fill(0);
		rect(745, 0, width - 500, shifty);
		rect(721, 0, 59, 228);
		rect(1065 - redu2, 0, shiftx * 2, 228);
		rect(800 - redu2, 220 - redu, 450, 100);

		// pixelated copies of the photo area
		copy(PApplet.parseInt(840 - redu2), PApplet.parseInt(shifty), 
				225, 150, PApplet.parseInt(shiftx * 2 + rad * 2), 
				PApplet.parseInt(shifty + 175), 225, 150);
		// Copies the preview below itself and recolors each 5 px block with its center pixel,
		// giving 45 x 30 blocks.
		for (int j = 0; j < 150 / phs1; j++) {
			for (int i = 0; i < 225 / phs1; i++) {
				photopick1 = get(PApplet.parseInt(shiftx * 2 + rad * 2 + i * phs1 + phs1 * .5f), 
						PApplet.parseInt(j * phs1 + phs1 * .5f + (shifty + 175)));
				fill(photopick1);
				noStroke();
				rect(i * phs1 + shiftx * 2 + rad * 2, j * phs1 + (shifty + 175), phs1, phs1);
			}
		}
		copy(PApplet.parseInt(840 - redu2), PApplet.parseInt(shifty), 
				225, 150, PApplet.parseInt(shiftx * 2 + rad * 2), 
				PApplet.parseInt(shifty + 350), 225, 150);
		// Second copy at 25 px blocks gives a 9 x 6 grid.
		for (int j = 0; j < 150 / phs2; j++) {
			for (int i = 0; i < 225 / phs2; i++) {
				photopick2 = get(PApplet.parseInt(shiftx * 2 + rad * 2 + i * phs2 + phs2 * .5f), 
						PApplet.parseInt(j * phs2 + phs2 * .5f + shifty + 350));
				fill(photopick2);
				noStroke();
				rect(i * phs2 + shiftx * 2 + rad * 2, j * phs2 + shifty + 350, phs2, phs2);
			}
		}

		if (photoon) {

			swx = -500;
			swy = -1000;
		}
		if (swatcheson) {

			swx = 840 - redu2;
			swy = shifty;
		}
		
		image(swatchesp, swx, swy);

		image(cont, 840 - redu2, 745 - redu);
		fill(150);
		textAlign(CENTER);
		text(str(num), 882 - redu2, 762 - redu);

		image(pause, pausex, pausey);
		image(footer, 0, 840 - redu2);

		if ((photo != null && photoon) || swatcheson) {
			image(rest, 840 + 200 - redu2, 595 - redu);
		}

		for (int x = 0; x < tempocount; x++) {
			fill(166, 166, 166);
			noStroke();
			rect(947 + x * 10 - redu2, 745 - redu, 8, 25);
		}

		// tempocount stays within 1..7 here, keeping the index valid.
		tempo = tempoval[tempocount - 1];

		// Each segment yields three notes: countnum / 3 picks the segment, countnum % 3 picks red,
		// green or blue. With num 12 and countnum 7, segment 2's green channel of 128 maps to
		// about 64.7.
		if (play % 2 == 0) {

			ang = TWO_PI / num;
			ang2 = ang / 2;

			if (frameCount % tempo == 0) {
				xcol = rad2 * cos(ang2 + ang * PApplet.floor(countnum / 3)) + cpie;
				ycol = rad2 * sin(ang2 + ang * PApplet.floor(countnum / 3)) + cpie;

				playcolor = get(PApplet.parseInt(xcol), PApplet.parseInt(ycol));
				rr = red(playcolor);
				gg = green(playcolor);
				bb = blue(playcolor);
				rrr = map(rr, 0, 255, low, high);
				ggg = map(gg, 0, 255, low, high);
				bbb = map(bb, 0, 255, low, high);

				// Pure black plays pitch 0, which the rest button relies on.
				if (playcolor == black) {
					rrr = 0;
					ggg = 0;
					bbb = 0;
				}

				if (countnum % 3 == 0) {
					sc.playNote(rrr, 100, 1.0f);
				}
				if (countnum % 3 == 1) {
					sc.playNote(ggg, 100, 1.0f);
				}
				if (countnum % 3 == 2) {
					sc.playNote(bbb, 100, 1.0f);
				}

				// countnum must stay below num * 3 or this equality check never wraps it, which is
				// why segment-count changes reset it.
				countnum++;
				if (countnum == num * 3) {
					countnum = 0;
				}
			}
		}

		if (play % 2 == 0) {
			pushMatrix();
			translate(cpie, cpie);
			// countnum was already advanced, so subtracting one third of a segment points the arc
			// at the note just played.
			rotate(radians(90) + PApplet.floor(countnum) * (ang / 3) - ang / 3);
			stroke(100);
			strokeWeight(7);
			strokeCap(SQUARE);
			noFill();
			arc(0, 0, 2 * rad + 20, 2 * rad + 20, radians(270), radians(270) + ang / 3);
			popMatrix();
		}

		// A translucent square dims the inactive mode button, and an opaque rect hides the load
		// button in swatch mode.
		if (photoon) {
			buttx = 1040 - redu2;
			butty = 853 - redu2;
			loadpx = -200;
			loadpy = -200;
		}
		if (swatcheson) {
			buttx = 1000 - redu2;
			butty = 853 - redu2;
			loadpx = 899 - redu2;
			loadpy = 853 - redu2;
		}

		noStroke();
		fill(30, 30, 30, 150);
		rect(buttx, butty, 25, 25);

		fill(30, 30, 30);
		rect(loadpx, loadpy, 86, 25);

		// cursor control

		if (photo != null && photoon) {
			// Cursor regions mirror the pickable areas tested in mousePressed.
			if ((mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > shifty && mouseY < 220 - redu)
					|| (mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > 245 - redu && mouseY < 395 - redu)
					|| (mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > 420 - redu && mouseY < 570 - redu)
					|| (mouseX > 1040 - redu2 && mouseX < 1065 - redu2 && mouseY > 595 - redu
							&& mouseY < 620 - redu)) {
				cursor(CROSS);
			} else {
				cursor(ARROW);
			}
		}
		if (swatcheson) {
			if ((mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > shifty && mouseY < 570 - redu)
					|| (mouseX > 1040 - redu2 && mouseX < 1065 - redu2 && mouseY > 595 - redu && mouseY < 620 - redu)) {
				cursor(CROSS);
			} else {
				cursor(ARROW);
			}
		}
	}

	public void mousePressed() {
		if (dist(cpie, cpie, mouseX, mouseY) < rad) {

			segmenton = true;
			// atan2 gives -180..180 degrees; negatives are shifted up, e.g. -45 becomes 315, and
			// with num 12 this gives segment floor(315 / 30) = 10.
			res = degrees(atan2(mouseY - cpie, mouseX - cpie));

			if (res == 360) {
				res = 0;
			}

			if (res >= 0) {
				finalres = res;
			} else {
				finalres = 360 + res;
			}

			what = PApplet.floor(finalres / (360 / num));

			// Reading the pixel under the cursor picks up the segment's current color, so a black2
			// segment keeps its gray2 outline.
			pickpick = get(mouseX, mouseY);
			if (pickpick == black2) {
				pick = black2;
				picko = gray2;
			} else {
				pick = pickpick;
				picko = pickpick;
			}

			// Searches the sampled swatch grid for the picked color; the last match sets the
			// marker.
			for (int j = 0; j < 180; j++) {
				if (allcolors[j] == pickpick) {
					markx = j % 5 * 45 + 21 + shiftx * 2 + rad * 2;
					marky = PApplet.floor(j / 5) * 15 + 6 + shifty;
				}
			}

			if (pickpick == black2) {
				markx = -500;
				marky = -500;
			}
			if (pickpick == black) {
				markx = 2 * shiftx + 2 * rad + 180 + 21;
				marky = shifty + 540 + 15 + 6;
			}
		}

		// A color press advances what to the next segment; if a segment was just selected on the
		// wheel, the decrement cancels that so the selected one is colored.
		if (photo != null && photoon && ((mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > shifty && mouseY < 220 - redu) 
				|| (mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > 245 - redu && mouseY < 395 - redu) 
				|| (mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > 420 - redu && mouseY < 570 - redu))) {

			pick = get(mouseX, mouseY);
			picko = get(mouseX, mouseY);
			if (!edit) {
				what++;
				if (what == num) {
					what = 0;
				}
			} else {
				what = what;
			}
			if (segmenton && !edit) {
				what--;
				if (what == -1) {
					what = num - 1;
				}
				segmenton = false;
			}
		}

		if (swatcheson && mouseX > 840 - redu2 && mouseX < 1065 - redu2 && mouseY > shifty && mouseY < 570 - redu) {

			pick = get(mouseX, mouseY);
			picko = get(mouseX, mouseY);
			if (!edit) {
				what++;
				if (what == num) {
					what = 0;
				}
			} else {
				what = what;
			}
			if (segmenton && !edit) {
				what--;
				if (what == -1) {
					what = num - 1;
				}
				segmenton = false;
			}
		}

		// Rest button assigns black, which playback turns into pitch 0.
		if (((photo != null && photoon) || (swatcheson)) && mouseX > 1040 - redu2 && mouseX < 1065 - redu2 && mouseY > 595 - redu && mouseY < 620 - redu) {

			pick = black;
			picko = black;
			if (!edit) {
				what++;
				if (what == num) {
					what = 0;
				}
			} else {
				what = what;
			}
			if (segmenton && !edit) {
				what--;
				if (what == -1) {
					what = num - 1;
				}
				segmenton = false;
			}
		}

		// Minus button lowers the segment count, clamped at index 0, and clears every segment.
		if (mouseX > 840 - redu2 && mouseY > 745 - redu && mouseX < 865 - redu2 && mouseY < 770 - redu) {
			numcount--;
			if (numcount == -1) {
				numcount = 0;
			}
			what = -1;
			num = numseg[numcount];
			fields = new int[num];
			fieldso = new int[num];
			for (int x = 0; x < num; x++) {
				fields[x] = black2;
				fieldso[x] = gray2;
			}
			markx = -500;
			marky = -500;
			countnum = 0;
		}

		// Plus button raises the count, clamped at index 12, the last entry of numseg.
		if (mouseX > 898 - redu2 && mouseY > 745 - redu && mouseX < 923 - redu2 && mouseY < 770 - redu) {
			numcount++;
			if (numcount == 13) {
				numcount = 12;
			}
			what = -1;
			num = numseg[numcount];
			fields = new int[num];
			fieldso = new int[num];
			for (int x = 0; x < num; x++) {
				fields[x] = black2;
				fieldso[x] = gray2;
			}
			markx = -500;
			marky = -500;
			countnum = 0;
		}

		// Each press flips play's parity, showing the pause icon only while playing.
		if (mouseX > 1040 - redu2 && mouseY > 745 - redu && mouseX < 1065 - redu2 && mouseY < 770 - redu) {

			play++;

			if (play % 2 == 0) {
				pausex = 1040 - redu2;
				pausey = 745 - redu;
			}

			if (play % 2 == 1) {
				pausex = -500;
				pausey = -500;
			}
		}

		// Within the bar strip, every 10 px slot the mouse lies in sets tempocount, and the last
		// one wins.
		if (mouseX > 947 - redu2 && mouseY > 745 - redu && mouseX < 1015 - redu2 && mouseY < 770 - redu) {

			for (int x = 0; x < 7; x++) {
				if (mouseX > 947 + x * 10 - redu2 && mouseX < 947 + x * 10 + 10 - redu) {
					tempocount = x + 1;
				}
			}
		}

		// The load button only responds in photo mode.
		if (mouseX > 899 - redu2 && mouseY > 853 - redu2 && mouseX < 985 - redu2 && mouseY < 878 - redu2 && photoon) {

			chooseFolder();
		}

		
		// Mode buttons only set the flags; draw moves the panels and overlays from them each
		// frame.
		if (mouseX > 1000 - redu2 && mouseX < 1025 - redu2 && mouseY > 853 - redu2 && mouseY < 878 - redu2 ) {
			photoon = true;
			swatcheson=false;
		}
		if (mouseX > 1040 - redu2 && mouseX < 1065 - redu2 && mouseY > 853 - redu2 && mouseY < 878 - redu2 ) {
			photoon = false;
			swatcheson=true;
			
		}
	}

	public void mouseReleased() {

	}

	public void chooseFolder() {
		File folderToStartFrom = new File("D://*.*");
		// Processing calls folderSelected by name once the dialog closes.
		selectInput("Select an image ", "folderSelected", folderToStartFrom);
	}

	public void folderSelected(File selection) {
		// A null selection means the dialog was cancelled, so the current photo is kept.
		if (selection == null) {
			println("Window was closed or Load Image was cancelled.");
		} else {
			println("You selected " + selection.getAbsolutePath());
			photo = loadImage(selection.getAbsolutePath());
		}

	}

	public void keyPressed() {
		// The l key opens the dialog in either mode.
		if (key == 'l') {
			chooseFolder();
		}
	}

	public void settings() {
		// Window size must be set in settings when the sketch runs outside the Processing editor.
		size(1045, 830);
	}

	static public void main(String[] passedArgs) {
		// Launches the sketch by class name, appending any command-line arguments.
		String[] appletArgs = new String[] { "chroma_loops_smaller" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
