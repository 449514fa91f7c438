package com.example.server;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import java.io.File;

/**
 * Plays a WAV file once. Any failure, such as a missing file or no sound device, is printed.
 */
public class PlaySound extends Thread {

    private String path;

    public PlaySound(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        try {
            AudioInputStream ais = AudioSystem.getAudioInputStream(new File(path));
            AudioFormat format = ais.getFormat();
            // The line is opened with the file's own format, so no conversion takes place.
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            int len = 0;
            byte[] buff = new byte[1024 * 4];
            while ((len = ais.read(buff)) > 0) {
                line.write(buff, 0, len);
            }
            // drain waits until the queued audio has played; closing first would cut off the end.
            line.drain();
            line.close();
            ais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
