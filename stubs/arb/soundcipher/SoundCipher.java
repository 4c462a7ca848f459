/*
 * Stand-in for the SoundCipher library, which no package registry serves. It holds only the
 * members the sketch calls and sounds each note through the JDK's javax.sound.midi synthesizer.
 */
package arb.soundcipher;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;

import processing.core.PApplet;

public class SoundCipher {

	// Durations are counted in beats at this tempo, so a duration of 1.0 lasts half a second.
	static final double BEATS_PER_MINUTE = 120;

	MidiChannel channel;
	ScheduledExecutorService noteOffs = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "SoundCipher note-offs");
		thread.setDaemon(true);
		return thread;
	});

	public SoundCipher(PApplet parent) {
		try {
			Synthesizer synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
			channel = synthesizer.getChannels()[0];
		} catch (MidiUnavailableException e) {
			System.err.println("SoundCipher: no MIDI synthesizer could be opened (" + e.getMessage()
					+ "), so notes are silent.");
		}
	}

	public void playNote(double pitch, double dynamic, double duration) {
		if (channel == null) {
			return;
		}
		int note = (int) Math.round(pitch);
		channel.noteOn(note, (int) Math.round(dynamic));
		noteOffs.schedule(() -> channel.noteOff(note), Math.round(duration * 60000 / BEATS_PER_MINUTE),
				TimeUnit.MILLISECONDS);
	}
}
