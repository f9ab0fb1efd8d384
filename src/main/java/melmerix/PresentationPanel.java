package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.net.URL;
import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ============================================================================
/** Control frame for speaker emoticons, volume, and playing presentations */
// ============================================================================
public final class PresentationPanel extends javax.swing.JPanel {
// construction
// ============================================================================

  public PresentationPanel(Player owner) {
    super();
    applet = owner;
    applet.getContentPane().add(this);
    initComponents();
    //
    loadIcons();
    //
    seekSlider.setEnabled(false);
    volumeSlider.setEnabled(false);
    playButton.setEnabled(false);
    stopButton.setEnabled(false);
    seekSlider.setMinimum(0);
    // Placeholder range until onLoaded sets the real length in hundredths of a second.
    seekSlider.setMaximum(1);
    seekSlider.setSnapToTicks(true);
    setSeekPosition(0);
    //
    emoticons = new EmoticonLoader(
      applet.codeBase + "img/e.bin",
      applet.codeBase + "img/e.txt",
      null
    );
    //
    captionPane = new EmoticonPane(emoticons);
    scrollPane.setViewportView(captionPane);
    //
    contentFrame = new ImageViewer(this);
    contentFrame.setVisible(false);
    //
    whiteboardFrame = new SlideFrame();
    // Posted each time playback enters a cold stretch. As a document frame it is queued as wb.htm
    // under codeBase.
    whiteboardFrame.kind = SlideFrame.KIND_URL_DOCUMENT;
    whiteboardFrame.blockMode = SlideFrame.BLOCK_COLD;
    whiteboardFrame.text = "wb.htm";
    wbUrl = applet.codeBase + "wb.htm";
    //
    decoder = new AudioDecoder();
    decoder.configure(1, 16000, 1, false);
    //
    tickTimer = new javax.swing.Timer(100, new java.awt.event.ActionListener(){
      public final void actionPerformed(java.awt.event.ActionEvent evt) {
        // At most one queued document is shown per 100 ms tick.
        showNextDocument();
      }
    });
    //
    try {
      // 16 kHz, 16-bit, mono, signed little-endian. One 7680-byte pcmBuffer is 3840 samples, or
      // 240 ms, matching AUDIO_FRAME_HUNDREDTHS.
      AudioFormat jsAudioFmt = new AudioFormat(16000.0F, 16, 1, true, false);
      audioLine = (SourceDataLine)AudioSystem.getLine(
        new DataLine.Info((sourceDataLineClass == null) ? (sourceDataLineClass = classForName("javax.sound.sampled.SourceDataLine")) : sourceDataLineClass, jsAudioFmt));
      // The 15360-byte line buffer holds two decoded frames.
      audioLine.open(jsAudioFmt, 15360);
      //
      gainControl = (FloatControl)audioLine.getControl(FloatControl.Type.MASTER_GAIN);
      volumeSlider.setEnabled(true);
      applyVolume();
    }
    catch(Throwable err) { err.printStackTrace(); }
    //
    loaderThread = new LoaderThread(){
      public final void run() {
        try {                                                                      // read the header
          URL presentationUrl = new URL(applet.codeBase + "presentation.bin");
          input = new DataInputStream(presentationUrl.openStream());
          //
          int hundredths = 0;
          // On a wrong magic string or version byte, totalFrames stays 0, the loop below reads
          // nothing and no ready notice is sent.
          if(((0 == input.readUTF().compareTo("melmeRix Presentation")) && (1 == input.readByte()))) {
            hundredths = input.readInt();
            totalFrames = input.readInt();
            // The length is in hundredths of a second: divided by 24 it gives audio frames of
            // 24 hundredths each, and divided by 100 it gives whole seconds, one block per second.
            // blockFirstFrame has one extra slot for the final partial second.
            audioFrameCount = (hundredths / 24);
            if(totalFrames >= audioFrameCount) {
              blockCount = (hundredths / 100);
              frames = new SlideFrame[totalFrames];
              blockFirstFrame = new int[(blockCount + 1)];
              lastReadyBlock = -1;
            }
          }
        }
        catch(Throwable err) {
          // A failed header leaves no frames and clears loaderThread, so the panel never becomes
          // ready.
          err.printStackTrace();
          totalFrames = 0;
          audioFrameCount = 0;
          closeInput();
          input = null;
          loaderThread = null;
          return;
        }
        // The loop ends early once stopPresentation clears loaderThread. Each frame is a kind
        // byte, a signed 16-bit length and that many bytes.
        try {
          SlideFrame frame;
          int syncFrame, imageFrame, documentFrame, blockMode;
          syncFrame = imageFrame = documentFrame = -1;
          byte[] scratch = new byte[4096]; 
          int i = 0; 
          int audioTime = 0;
          String speaker = null; 
          blockMode = SlideFrame.BLOCK_WARM; 
          int block = 0;
          boolean readyNotified = false;
          //
          while(loaderThread != null && (i++ < totalFrames)) {
            //
            // read the frame info
            (frame = new SlideFrame()).kind = input.readByte(); 
            frame.length = input.readShort(); 
            //                                                                    read the data
            switch(frame.kind) {
              case SlideFrame.KIND_URL_DOCUMENT: { 
                input.readFully(scratch, 0, frame.length); 
                frame.text = new String(scratch, 0, frame.length, "UTF-8");
                documentFrame = framesRead; 
                // A document starts a warm stretch. Image, clickmap and command frames start a
                // cold one, and other kinds keep the current mode.
                blockMode = SlideFrame.BLOCK_WARM; 
              } break;
              //
              case SlideFrame.KIND_URL_SPEAKER: { 
                input.readFully(scratch, 0, frame.length); 
                frame.text = new String(scratch, 0, frame.length, "UTF-8"); 
                speaker = frame.text; 
              } break;
              //
              case SlideFrame.KIND_URL_CAPTION: { 
                input.readFully(scratch, 0, frame.length); 
                frame.text = new String(scratch, 0, frame.length, "UTF-8"); 
              } break;
              //
              case SlideFrame.KIND_URL_IMAGE: { 
                blockMode = SlideFrame.BLOCK_COLD; 
                input.readFully(scratch, 0, frame.length); 
                frame.text = new String(scratch, 0, frame.length, "UTF-8"); 
                imageFrame = framesRead; 
              } break;
              //
              case SlideFrame.KIND_ADD_CLICKMAP: { 
                blockMode = SlideFrame.BLOCK_COLD; 
                frame.data = new byte[frame.length]; 
                input.readFully(frame.data, 0, frame.length); 
                // Only clickmaps with 2 in data byte 4 become the sync point. A clickmap shorter
                // than 5 bytes throws and ends loading.
                if(2 == frame.data[4]) {
                  syncFrame = framesRead; 
                } 
              } break;
              //
              case SlideFrame.KIND_RUN_COMMANDS: { 
                blockMode = SlideFrame.BLOCK_COLD; 
                frame.data = new byte[frame.length]; 
                input.readFully(frame.data, 0, frame.length); 
              } break;
              //
              case SlideFrame.KIND_AUDIO_ENCODED: 
                frame.data = new byte[frame.length]; 
                input.readFully(frame.data, 0, frame.length); 
                // Audio frames carry the current speaker text so a seek preview can show who is
                // talking.
                frame.text = speaker; 
                audioTime += SlideFrame.AUDIO_FRAME_HUNDREDTHS; 
                // Times here are in hundredths of a second, so a new second begins each time
                // audioTime / 100 passes the last recorded block. At 24 per frame it can rise by
                // at most one per frame, so one step is enough. For example, cumulative 96 then
                // 120 starts block 1 at the fifth audio frame.
                if((audioTime / 100) > lastReadyBlock) { 
                  block = (1 + lastReadyBlock); 
                  blockFirstFrame[block] = framesRead; 
                }
                // Playback is offered once block 1 has begun, about a second of audio. Shorter
                // files are announced after the loop instead.
                if(!readyNotified && (lastReadyBlock > 0)) {
                  readyNotified = true; 
                  notifyReady(); 
                } 
              break;
              //
              default:
                input.readFully(scratch, 0, frame.length); 
              break;
            }
            //
            frame.blockMode = (byte)blockMode;
            // Each frame records the indexes of the last image, sync clickmap and document read so
            // far. This lets a seek rebuild the display from any point without scanning back.
            frame.imageFrame = imageFrame;
            frame.syncFrame = syncFrame;
            frame.documentFrame = documentFrame;
            // The frame is stored and framesRead advanced before lastReadyBlock is raised below,
            // so a published block always has its first frame in the array.
            frames[framesRead++] = frame;
            //
            // if this frame completed a block then record it
            lastReadyBlock = block;
          }
          //
          input.close();                                                           // close input stream
          //
          if(!readyNotified && (framesRead > 0)) { 
            notifyReady(); 
          }
        }
        catch(Throwable err) {
          // A file cut short plays to its last frame read, and playback then ends.
          err.printStackTrace();
          totalFrames = framesRead;
          closeInput();
        }
        //
        // done
        input = null;
        loaderThread = null;
      }
    };
  }

  /** Closes the presentation stream after a failed read */
  private void closeInput() {
    try {
      if(null != input) input.close();
    }
    catch(Throwable err) { err.printStackTrace(); }
  }

  private final void loadIcons() {
    stopIcon = new ImageIcon(getClass().getResource("stop.png"), "Stop");
    pauseIcon = new ImageIcon(getClass().getResource("pause.png"), "Pause");
    playIcon = new ImageIcon(getClass().getResource("play.png"), "Play");
    //
    stopButton.setIcon(stopIcon);
    stopButton.setText(null);
    playButton.setIcon(playIcon);
    playButton.setText(null);
  }

// fields
// ============================================================================
  public Player applet = null;                                                    // reference to hosting applet
  /** The content viewer frame */
  public ImageViewer contentFrame = null;
  /** The caption text view */
  public EmoticonPane captionPane = null;
  /** The Java Sound output line */
  public SourceDataLine audioLine = null;                                         // monaural dialogue sound track
  /** The 16 kHz voice decoder for the audio frames */
  public AudioDecoder decoder = null;
  /** The Java Sound PCM volume controller */
  public FloatControl gainControl = null;
  /** The stream of input bytes */
  public DataInputStream input = null;                                            // bytes
  /** The reusable time text buffer */
  public StringBuffer timeBuffer = new StringBuffer();                            // time display
  /** The queue of documents to show */
  public LinkedList pendingDocs = new LinkedList();
  /** The timer that shows queued documents */
  public javax.swing.Timer tickTimer = null;
  /** The whiteboard page URL */
  public String wbUrl = null;
  /** If documents are loaded from the local content folder */
  public boolean contentRelative = false;                                         // "content" mode active
  /** The number of audio frames */
  public int audioFrameCount = 0;
  public int blockCount = 0;                                                      // "blocks" in audio 
  /** The total number of frames */
  public int totalFrames = 0;
  /** The total number of frames that have been loaded */
  public int framesRead = 0;
  /** The list of frames for this slideshow */
  public SlideFrame[] frames = null;
  /** The first frame of each block */
  public int[] blockFirstFrame;
  /** The last block that has been loaded */
  public int lastReadyBlock = -1;
  public LoaderThread loaderThread = null;
  public PlaybackThread playThread = null;
  public SlideFrame whiteboardFrame = null;
  /** Flag for when playback may start */
  public boolean controlsEnabled = false;
  /** Cached SourceDataLine class reference */
  public static Class sourceDataLineClass;

  /** Flag to monitor playback mode */
  public boolean playing = false;                                                 // playing audio (but maybe paused)
  /** Flag to monitor playback mode */
  public boolean paused = false;                                                  // paused playback
  /** Flag to monitor playback mode */
  public boolean stopped = true;
  /** Flag to monitor playback mode */
  public int playState = 0;                                                       // finite state machine

  //
  /** Audio I/O buffer */
  public byte[] pcmBuffer = new byte[7680];                                       // audio output

  /** Playback button icons */
  public ImageIcon playIcon = null;
  public ImageIcon pauseIcon = null;
  public ImageIcon stopIcon = null;

  /** The emoticon index */
  public EmoticonLoader emoticons;
  /** Flag to monitor the seek slider adjustment */
  public boolean seeking = false;

  /** Initialize the presentation controls panel */
  private void initComponents() {
    ControlListener evtHandler = new ControlListener();
    //
    topPanel = new javax.swing.JPanel();
    seekSlider = new javax.swing.JSlider();
    transportPanel = new javax.swing.JPanel();
    buttonPanel = new javax.swing.JPanel();
    playButton = new javax.swing.JButton();
    stopButton = new javax.swing.JButton();
    centerPanel = new javax.swing.JPanel();
    timeLabel = new javax.swing.JLabel();
    volumeSlider = new javax.swing.JSlider();
    speakerLabel = new javax.swing.JLabel();
    scrollPane = new javax.swing.JScrollPane();
    //
    setLayout(new java.awt.BorderLayout());
    //
    topPanel.setLayout(new java.awt.BorderLayout());
    topPanel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
    seekSlider.setToolTipText("Seek");

    seekSlider.addChangeListener(evtHandler);

    topPanel.add(seekSlider, java.awt.BorderLayout.NORTH);

    transportPanel.setLayout(new java.awt.BorderLayout());
    //
    playButton.setText(" ");
    playButton.setToolTipText("Play");
    playButton.setPreferredSize(new java.awt.Dimension(25, 25));

    playButton.addActionListener(evtHandler);


    buttonPanel.add(playButton);
    //
    stopButton.setText(" ");
    stopButton.setToolTipText("Stop");
    stopButton.setPreferredSize(new java.awt.Dimension(25, 25));

    stopButton.addActionListener(evtHandler);


    buttonPanel.add(stopButton);
    transportPanel.add(buttonPanel, java.awt.BorderLayout.WEST);
    //
    timeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    timeLabel.setText("00:00");
    timeLabel.setToolTipText("Time");
    timeLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
    centerPanel.add(timeLabel);
    transportPanel.add(centerPanel, java.awt.BorderLayout.CENTER);
    //
    volumeSlider.setMaximum(10);
    volumeSlider.setPaintLabels(true);
    volumeSlider.setSnapToTicks(true);
    volumeSlider.setToolTipText("Volume");
    volumeSlider.setValue(8);
    volumeSlider.setPreferredSize(new java.awt.Dimension(70, 24));

    volumeSlider.addChangeListener(evtHandler);

    transportPanel.add(volumeSlider, java.awt.BorderLayout.EAST);
    topPanel.add(transportPanel, java.awt.BorderLayout.CENTER);
    //
    speakerLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    speakerLabel.setText(" ");
    speakerLabel.setToolTipText("Current Speaker");
    speakerLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
    topPanel.add(speakerLabel, java.awt.BorderLayout.SOUTH);
    add(topPanel, java.awt.BorderLayout.NORTH);
    //
    scrollPane.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
    add(scrollPane, java.awt.BorderLayout.CENTER);
    //
  }

  // Variables declaration - do not modify
  private javax.swing.JButton playButton;
  private javax.swing.JButton stopButton;
  private javax.swing.JPanel centerPanel;
  private javax.swing.JPanel transportPanel;
  private javax.swing.JPanel buttonPanel;
  private javax.swing.JLabel speakerLabel;
  private javax.swing.JLabel timeLabel;
  private javax.swing.JPanel topPanel;
  private javax.swing.JScrollPane scrollPane;
  private javax.swing.JSlider seekSlider;
  private javax.swing.JSlider volumeSlider;
  // End of variables declaration

  /** Start the loading timer and the loading thread */
  public final void startLoading() {                                              // begin loading
    speakerLabel.setText("Loading...");
    loaderThread.start(); 
    tickTimer.start();
  }

  /** Stop loading and wait for the playing thread to stop as well */
  public final void stopPresentation() {                                          // stop cleanly
    loaderThread = null; 
    if(!stopped) { 
      halt(true, false); 
    } 
    tickTimer.stop();
    pendingDocs.clear();
    playState = 0;
  }

  /** Restart playback at the specified time */
  private void playFrom(final int startSecond) {                                  // start this many seconds in
    // halt clears playThread first, so an earlier playback thread leaves its loop at its next check.
    halt(true, false);
    //
    captionPane.setText("");
    playButton.setIcon(pauseIcon);
    stopButton.setEnabled(true);
    stopped = false;
    playing = true;
    paused = false;
    //
    if(audioLine != null) {
      audioLine.stop(); 
      audioLine.flush(); 
      audioLine.start();
    }
    contentFrame.unload();
    //
    playThread = new PlaybackThread(){
      public int second = 0, position = 0, time = 0; {
        second = startSecond;
      }
      public final void run() {
        //
        // start at the last cue before the requested time
        second = Math.max(0, Math.min(lastReadyBlock, second));
        position = (second > 0) ? blockFirstFrame[second] : 0;
        time = (100 * second);
        //
        // catch up on the document, image and clickmap frames before the start
        SlideFrame next = frames[position];
        // Catch-up step. When starting inside a warm stretch, replay the last document. Then
        // replay the last image before the start and only the clickmaps after the later of that
        // image and the last sync clickmap. This makes the display match what normal playback
        // would have shown.
        if(SlideFrame.BLOCK_WARM == next.blockMode) {
          playState = SlideFrame.BLOCK_WARM;
          if(next.documentFrame >= 0) {
            postFrame(frames[next.documentFrame], 0);
          }
        }
        if((next.imageFrame >= 0) && (next.imageFrame < position)) {
          postFrame(frames[next.imageFrame], 0);
        }
        // The scan starts at 0 when neither an image nor a sync clickmap precedes the block.
        for(int i = (1 + Math.max(next.imageFrame, next.syncFrame)); i < position; i++) {
          if(SlideFrame.KIND_ADD_CLICKMAP == frames[i].kind) {
            postFrame(frames[i], 0);
          }
        }
        //
        while((playThread == this) && playing && (position < totalFrames)) {
          // Wait in 100 ms steps while paused or until the loader has stored this frame.
          if(paused || (position >= framesRead)) {                                 // block-loading requirement
            Player.sleep(100);                                                     // then skip while loading
            continue;
          }
          next = frames[position];                                                 // use cached frame info
          // The loading page is posted once on entering a cold stretch. playState stays cold until
          // a document frame sets it back to warm.
          if((SlideFrame.BLOCK_COLD == next.blockMode) && (SlideFrame.BLOCK_COLD != playState)) {     // new warm-up state mode
            playState = SlideFrame.BLOCK_COLD;
            postFrame(whiteboardFrame, 0);
          }
          switch(next.kind) {
            case SlideFrame.KIND_AUDIO_ENCODED:
              decodeFrame(pcmBuffer, next.data, next.length);                      // decode the next audio frame
              // write blocks until the line has room, which paces this thread to real time; with no
              // line, a sleep of the frame's length does. time advances 24 hundredths per frame.
              if(audioLine != null) {
                audioLine.write(pcmBuffer, 0, pcmBuffer.length);
              }
              else {
                Player.sleep(10 * SlideFrame.AUDIO_FRAME_HUNDREDTHS);
              }
              time += SlideFrame.AUDIO_FRAME_HUNDREDTHS; 
              // A stop or pause during the blocking write suppresses this frame's time update.
              if(stopped || paused) next = null;
            break;
            case SlideFrame.KIND_URL_DOCUMENT: 
              playState = SlideFrame.BLOCK_WARM;
            break;
            case SlideFrame.KIND_URL_SPEAKER: break;
            case SlideFrame.KIND_URL_CAPTION: break;
            case SlideFrame.KIND_URL_IMAGE: break;
            case SlideFrame.KIND_ADD_CLICKMAP: break;
            case SlideFrame.KIND_RUN_COMMANDS: break;
            default: next = null;
          }   
          if(next != null) {
            postFrame(next, time);                                                 // add to event queue
          }
          position += 1;
        }
        // Only the current thread posts the end marker; a superseded one exits without it.
        if(playThread == this) {
          postFrame(null, time);
        }
      }
    };
    //
    playThread.start();
  }

  /** If paused then resume the playback mode */
  private void resumePlayback() {
    paused = false;
    playButton.setIcon(pauseIcon);
    if(audioLine != null) {
      audioLine.start();
    }
  }

  /** If not paused then pause the playback mode */
  private void pausePlayback() {
    paused = true;
    if(audioLine != null) {
      audioLine.stop();
    }
    playButton.setIcon(playIcon);
  }

  /** Stop playback, optionally flushing the audio and resetting the display */
  private void halt(boolean audio, boolean reset) {
    // Clearing playThread ends the running playback loop at its next check. The UI updates below
    // run only on the first call after playing.
    playThread = null;
    playing = false;
    paused = false;
    if(!stopped) {               
      stopped = true;        
      if(audio && (audioLine != null)) {
        audioLine.stop(); 
        audioLine.flush(); 
      }
      stopButton.setEnabled(false);
      // Play stays disabled until loading has enabled the controls.
      playButton.setEnabled(controlsEnabled); 
      playButton.setIcon(playIcon); 
      if(reset) {
        showSpeaker(" ");                                                          // clear the speaker
        // blockCount is the total length in whole seconds.
        showTime(blockCount);                                                      // seconds at end of sound track
        setSeekPosition(0);
      } 
    }
  }

  /** Just what is says: make a slider track the playback position */
  private void setSeekPosition(int timeValue) {                                   // set the seek slider pos
    // Skipped while the user drags. Clearing seeking keeps the change event fired by this setValue
    // from being taken as a drop, which would restart playback.
    if(!seekSlider.getValueIsAdjusting()) {
      seeking = false;
      seekSlider.setValue(timeValue);
    }
  }

  /** If the position changes then replay from that point and show the speaker */
  private void onSeekChanged() {                                                  // slider triggered an event
    // While dragging, playback halts and the time and speaker at the thumb are previewed. The drop
    // that follows starts playback there. Values are hundredths, so 12345 previews second 123.
    if(seekSlider.getValueIsAdjusting()) {                                        // value-changing event
      seeking = true;
      if(!stopped) halt(true, false);
      //
      int second = (seekSlider.getValue() / 100), first;
      showTime(second);
      // Only seconds whose first frame is already loaded are previewed.
      if((second <= lastReadyBlock) &&
         (first = blockFirstFrame[second]) < framesRead) {
        SlideFrame frame = frames[first];
        if(frame.isAudio() || frame.isSpeaker()) {   
          showSpeaker(frame.text); 
        }
      }
    }
    else if(seeking) {                                                            // drop-value event
      seeking = false;
      playFrom(Math.min(lastReadyBlock, seekSlider.getValue() / 100));
    }
  }

  private void applyVolume() {                                                    // adjust PCM output level
    if(null != gainControl) {
      // Each slider step is 3 dB relative to 8: 8 gives 0 dB, 10 gives +6 dB and 0 gives -24 dB.
      float db = (-3.0F * (8 - volumeSlider.getValue()));
      gainControl.setValue(db);
    }
  }

  private void showTime(int seconds) {                                            // turn secs into readable time
    // 3725 s shows "1:02:05" and 65 s shows "1:05". Minutes are padded only when hours are shown.
    int hrs = seconds / 3600;
    int rest = seconds % 3600;
    int minutes = rest / 60;
    int secs = rest % 60;
    //
    timeBuffer.delete(0, Integer.MAX_VALUE);
    if(hrs > 0) {
      timeBuffer.append(hrs).append(':'); 
    }
    if((hrs > 0) && minutes < 10) {
      timeBuffer.append('0'); 
    }
    timeBuffer.append(minutes).append(':'); 
    if(secs < 10) {
      timeBuffer.append('0'); 
    }
    timeBuffer.append(secs);
    //
    timeLabel.setText(timeBuffer.toString());
  }

  private void showSpeaker(String speaker) {                                      // show current speaker
    if(null != speaker) {
      speakerLabel.setText(speaker);
    }
  }

  private void queueDocument(String url) {                                        // queue the next document
    if((null != url) && (url.length() > 0)) {
      //
      // parse the playlist URL
      String url2, target;
      // Forms: "path" goes to ivFrame relative to codeBase, and "^url" goes to ivFrame as given.
      // "name^url" targets frame name. In content mode any form with '^' loads its last path
      // segment from content/.
      int sign = url.indexOf('^');
      if(sign < 0) {
        target = "ivFrame"; 
        url2 = applet.codeBase + url; 
      }
      else if(contentRelative) {
        int end = url.lastIndexOf('/');
        if(end < 0) {
          end = url.lastIndexOf('\\'); 
        }
        target = "ivFrame"; 
        url2 = applet.codeBase + "content/" + url.substring(1 + end); 
      }
      else if(0 == sign) {
        target = "ivFrame"; 
        url2 = url.substring(1); 
      }
      else {
        target = url.substring(0, sign); 
        url2 = url.substring(1 + sign); 
      }
      //
      // add to queue
      if(("ivFrame" == target)) {
        pendingDocs.clear(); 
      }
      final String frameName = target;
      final String docUrl = url2;
      pendingDocs.addLast(new DocRequest(){{
        name = frameName; url = docUrl;
      }});
    }
  }

  public final void showNextDocument() {
    try {
      if(pendingDocs.size() > 0) {                                                 // pull from queue
        // The request is removed before its URL is parsed, so a malformed one is dropped, not
        // retried.
        DocRequest curDoc = (DocRequest)pendingDocs.removeFirst();
        URL docURL = new URL(curDoc.url);
        applet.getAppletContext().showDocument(docURL, curDoc.name);
      }
    }
    catch(Throwable err) { 
      err.printStackTrace(); 
    }
  }

  private void showCaption(String currentCaption) {                              // add text to caption window
    if((null != currentCaption) && (currentCaption.length() > 0)) {
      captionPane.appendText(currentCaption);
		}
  }

  private void togglePlayPause() {
    // Ignored until loading has enabled the controls.
    if(!controlsEnabled) return;                                                   // resources still loading
    if(stopped) {
      playFrom(0);
    }
    else {
      if(paused) {
        resumePlayback();
      }
      else {
        pausePlayback();
      }
    }
  }
  
  /** Updates the seek pos and html, html targets, and caption in real time */
  public final void showFrame(SlideFrame frame, int currentTime) {
    //
    if(null == frame) {
      // null marks the end of playback. The display is reset but the line is not flushed, so audio
      // already written plays out.
      halt(false, true);
      return;
    }
    //
    switch(frame.kind) {
      case SlideFrame.KIND_AUDIO_ENCODED: 
        setSeekPosition(currentTime); 
        showTime(currentTime / 100);
      break;
      case SlideFrame.KIND_URL_DOCUMENT: 
        queueDocument(frame.text);
      break;
      case SlideFrame.KIND_URL_SPEAKER: 
        showSpeaker(frame.text);
      break;
      case SlideFrame.KIND_URL_CAPTION: 
        showCaption(frame.text);
      break;
      case SlideFrame.KIND_ADD_CLICKMAP: 
        contentFrame.addHotspot(frame.data);
      break;
      case SlideFrame.KIND_URL_IMAGE: 
        contentFrame.load(frame.text);
      break;
      case SlideFrame.KIND_RUN_COMMANDS: 
        contentFrame.applyCommand(frame.data);
      break;
    }
  }

  /** Queues the GUI infomation update */
  public final void postFrame(final SlideFrame nextFrame, final int currentTime) { 
    // Frames come from the loader and playback threads, but Swing components must be updated on
    // the event thread. invokeLater runs these calls in posting order.
    SwingUtilities.invokeLater(new Runnable() {
      public final void run() {                                         
        PresentationPanel.this.showFrame(nextFrame, currentTime);                                
      }
    });
  }

  public final void onLoaded() {
    controlsEnabled = true;
    playButton.setEnabled(true);
    // The range is in hundredths, 24 per audio frame. Playback starts at once.
    seekSlider.setMaximum(SlideFrame.AUDIO_FRAME_HUNDREDTHS * audioFrameCount);
    seekSlider.setEnabled(true);

    playFrom(0);
  }

  /** Queues the ready notification on the GUI thread */
  public final void notifyReady() { 
    SwingUtilities.invokeLater(new Runnable() {
      public final void run() {                                         
         PresentationPanel.this.onLoaded();
      }
    });
  }

  // audio decoding
  // ==========================================================================
  /** Decodes an audio frame into the given PCM byte buffer */
  public final int decodeFrame(byte[] pcmBytes, byte[] codedData, int count) {
    try {
      // count is split into 12 equal parts. For example, count 120 feeds 10 bytes 12 times, and
      // any count % 12 remainder is not fed. Returns 0 on any decode error.
      int subSize = (count / 12), codedPos = 0, pcmPos = 0;
      for(int i = 0 ; i < 12 ; i++) {
        decoder.feed(codedData, codedPos, subSize);                                // in from start position
        codedPos += subSize;                                                       // keep track of the next start
        pcmPos += decoder.readPcmBytes(pcmBytes, pcmPos);
      }
      return pcmPos;
    }
    catch(Throwable err) { err.printStackTrace(); return 0; }
  }

  // internal helpers
  // ============================================================================
  /** One frame of the presentation file */
  public static class SlideFrame {
    /** Frame kinds */
    public static final byte KIND_AUDIO_ENCODED = 1;
    public static final byte KIND_URL_CAPTION = 2;
    public static final byte KIND_URL_SPEAKER = 3;
    public static final byte KIND_URL_DOCUMENT = 4;
    public static final byte KIND_ADD_CLICKMAP = 5;
    public static final byte KIND_URL_IMAGE = 6;
    public static final byte KIND_RUN_COMMANDS = 7;
    /** Block modes */
    public static final byte BLOCK_WARM = 1;
    public static final byte BLOCK_COLD = 2;
    /** Duration of one audio frame in hundredths of a second */
    public static final int AUDIO_FRAME_HUNDREDTHS = 24;
    //
    public byte kind;
    public byte blockMode;
    public short length;
    public byte[] data;
    public String text;
    public int imageFrame;
    public int syncFrame;
    public int documentFrame;

    /**
     * True only for audio frames, which carry the speaker text.
     */
    public final boolean isAudio() {
      if(KIND_AUDIO_ENCODED == kind) {
        return true;
      }
      return false;
    }

    public final boolean isSpeaker() {
      if(KIND_URL_SPEAKER == kind) {
        return true;
      }
      return false;
    }
  }

  /** A document URL queued for a target frame */
  public static class DocRequest {
    public String name;
    public String url;
  }

  /** Base class of the presentation loading thread */
  public class LoaderThread extends Thread {
  }

  /** Base class of the presentation playback thread */
  public class PlaybackThread extends Thread {
  }

  private final class ControlListener implements ActionListener, ChangeListener {
    public final void actionPerformed(ActionEvent actionEvt) {
      if(actionEvt.getSource() == PresentationPanel.this.playButton) {                                   // play pause button
        PresentationPanel.this.onPlayPauseAction();
      }
      else if(actionEvt.getSource() == PresentationPanel.this.stopButton) {                              // stop button
        PresentationPanel.this.stopPlaybackAction();
      }
    }
    public final void stateChanged(ChangeEvent changedEvt) {
      if(changedEvt.getSource() == PresentationPanel.this.seekSlider) {                                 // position slider
        PresentationPanel.this.onSeekAction();
      }
      else if(changedEvt.getSource() == PresentationPanel.this.volumeSlider) {                          // volume slider
        PresentationPanel.this.onVolumeAction();
      }
    }
  }

  private void onVolumeAction() {
    applyVolume();
  }

  private void stopPlaybackAction() {
    halt(true, true);
  }

  private void onPlayPauseAction() {
    togglePlayPause();
  }

  private void onSeekAction() {
    onSeekChanged();
  }

  private static Class classForName(String name) {
    try { 
      try { 
        return Class.forName(name); 
      }
      catch(ClassNotFoundException ex) { 
        // A missing class becomes an unchecked NoClassDefFoundError.
        throw (new NoClassDefFoundError()).initCause(ex); 
      } 
    }
    catch(Throwable throwable) { 
      throw sneakyThrow(throwable); 
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    // The cast to T is erased, so any Throwable, checked or not, propagates without a throws
    // clause. The return type lets callers write throw.
    throw (T) throwable;
  }

  public static javax.swing.JButton getPlayButton(PresentationPanel panel) {
    return panel.playButton;
  }

  public static javax.swing.JButton getStopButton(PresentationPanel panel) {
    return panel.stopButton;
  }

  public static javax.swing.JSlider getSeekSlider(PresentationPanel panel) {
    return panel.seekSlider;
  }

  public static javax.swing.JSlider getVolumeSlider(PresentationPanel panel) {
    return panel.volumeSlider;
  }
}
// ============================================================================
// end PresentationPanel
// ============================================================================
