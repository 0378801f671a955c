/*
 * Runs the text and high-score screens, keeps the soft-key labels, saves and loads progress, and
 * plays music. runScreen and enterHighScore are per-frame loops. Each frame they read the key
 * array in GameCanvas2's state, queue drawing on canvas, call refresh, and then wait out
 * GameCanvas2.frameDelay. They end on select or back, or when GameCanvas2.exitState turns nonzero.
 * endReason picks the labels that updateLabels sets, and both loops draw those labels in the
 * bottom corners. insertScore places a score and stores its row in selectedSlot, which editName
 * then edits letter by letter. accessRecordStore writes the table, settings and ratings as one
 * record and reads them back. playSound stops any current player through stopSound before it opens
 * a new one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas {
    private int pageSize;
    /**
     * Selects which soft-key texts updateLabels sets; runScreen also draws a title when it is 11,
     * 25 or 26.
     */
    public static int endReason;
    public int level;
    public static SpriteRenderer canvas;
    private static GameCanvas2 state;
    private boolean messageOpen;
    private int hintBits;
    private static int firstItem = 0;
    /**
     * Row of menuItems[0] whose title is drawn; runScreen and enterHighScore reset it to 0 when
     * they leave normally.
     */
    public static int selectedIndex;
    private static String[][][] menuItems;
    private static String[][] menuLabels;
    private int pauseTicks;
    private int holdTicks;
    private int totalScore;
    public int frameCount;
    private int stepCounter;
    private static int loadedCount;
    private static boolean paused = false;
    public static Random random = new Random();
    
    /**
     * When 0, playSound and stopSound do nothing at all, so an existing player is left untouched.
     */
    public static byte musicMode = 1;
    public static byte hintsEnabled = 1;
    public static byte maxLevel = 1;
    /**
     * Saved and loaded as one byte of the record; it stays -1 until a load sets it.
     */
    public static byte savedLevel = (byte) -1;
    
    private static final int[] powerLimits = {6656, 7168, 7680, 6144, 5632};
    private static final int[] frictionSteps = {30, 33, 36, 27, 24};
    
    private static byte[][] cellData;
    private static int[][] savedBodies;
    public static long[] bodyLocks;
    private static int allocCount;
    public static int[] hiScores = new int[10];
    public byte[] boldWidths;
    public byte[] plainWidths;
    public static int[][] walls;
    public static int[][] rails;
    public static boolean exitFlag;  
    private int animTick;
    /**
     * Cycles 0 to 9 in enterHighScore; on 0, 4 and 8 the edited letter is drawn as a space.
     */
    public static int blinkCounter = 0;
    /**
     * Used as a bit set of text screens already shown with their header: bit n-4 for screen n from
     * 5 to 8. It is written into the record and read back by the load mode.
     */
    private static byte lastMusic = 0;
    /**
     * Set only on blink frames, to the edited name with its blank letter.
     */
    public static String editingText;
    /**
     * When not -1, updateLabels first clears both labels and resets it to -1.
     */
    public static byte lastKeyCode = -1;
    public static String leftLabel = "";
    public static String rightLabel = "";
    public static byte labelFont;
    public static byte cursorIndex;  
    private static boolean levelComplete;
    /**
     * Row of the high-score table being named, or -1 when none; insertScore sets it and editName
     * indexes playerNames with it.
     */
    public int selectedSlot;
    /**
     * Parallel to playerNames row by row; its length fixes how many rows a record holds.
     */
    public static int[] highScores;
    public static String[] playerNames;
    /**
     * Letter position in playerNames[selectedSlot] that editName changes, kept from 0 to length -
     * 1.
     */
    public int cursorColumn;
    /**
     * clearSettings allocates 51 entries; only indexes 1 to 50 are saved and loaded.
     */
    public static byte[] starRatings;
    public Player music;
    /**
     * Set by command -10; the next playSound of a variant asset replays the previous variant
     * instead of a random one, then clears it.
     */
    public boolean isMuted;
    /**
     * Variant, 0 to 2, of the last variant asset played; playSound avoids repeating it.
     */
    private int x;
    private int enemyCount;
  
    

    // Runs a text screen until it is left
    private void runScreen(int offsetLabel, int labelIndex) {
        String[] strings;
        // The header is prepended only on a screen's first showing. For example, offsetLabel 6
        // tests and sets bit 1 << 2 = 4 of lastMusic. The bit is saved with accessRecordStore(1)
        // before the texts load, so later calls see it set and load only the body.
        if ((lastMusic & 1 << offsetLabel - 4) == 0 && offsetLabel > 4 && offsetLabel <= 8) {
            lastMusic |= 1 << offsetLabel - 4;
            accessRecordStore((byte) 1);
            String[] header = loadTexts(3);
            String[] body = loadTexts(offsetLabel);
            // Header rows come first, then body rows, so drawMenu gets one combined array.
            strings = new String[header.length + body.length];
            int index;
            for (index = 0; index < header.length; ++index) {
                strings[index] = header[index];
            }
            for (; index < strings.length; ++index) {
                strings[index] = body[index - header.length];
            }
            // Dropping both parts before System.gc() leaves only the combined array reachable.
            header = null;
            body = null;
            System.gc();
        } else {
            strings = loadTexts(offsetLabel);
        }
        firstItem = 0;
        // Each pass is one frame. If exitState turns nonzero the loop ends without resetting
        // selectedIndex or the keys.
        while (GameCanvas2.exitState == 0) {
            
            GameCanvas2.midlet.pauseRequested = false;

            boolean select = state.keyStates[8];
            boolean back = state.keyStates[14];
            canvas.clearCommands();
            long elapsedTime = System.currentTimeMillis();
            drawIdleIcon();
            if (endReason == 11 || endReason == 25 || endReason == 26) {
                drawString(menuItems[0][selectedIndex][0], canvas.cameraX + 88, canvas.cameraY + 10, 1, 1 | 16, 1);
            }
            // The text's top depends on labelIndex: for example, 10 puts it at cameraY + 15.
            drawMenu(strings, 8, canvas.cameraX + 88, canvas.cameraY + 2 * labelIndex - 5, 0);
            // Select or back leaves the screen unless the pressed key code is 53. Keys are cleared
            // so the press does not also act on the next screen's first frame.
            if (back || select) {
                if (GameCanvas2.pressedKeyCode != 53) {
                    selectedIndex = 0;
                    clearKeys();
                    return;
                }
            }
            		
            // Soft-key labels sit 2 pixels above y 220, left-aligned at x 3 and right-aligned at x
            // 174.
            drawString(leftLabel, canvas.cameraX + 3, canvas.cameraY + 220 - 2, cursorIndex, 4 | 32, labelFont);
            drawString(rightLabel, canvas.cameraX + 176 - 2, canvas.cameraY + 220 - 2, cursorIndex, 8 | 32, labelFont);
            refresh();
	            
			// Yields until frameDelay milliseconds have passed since the frame began; a frame that
			// already took longer is not delayed further.
			while (System.currentTimeMillis() - elapsedTime < (long) GameCanvas2.frameDelay) {
				Thread.yield();
			}
        }
    }
   
   /**
    * Queues one image at the camera's origin with anchor 4 | 16.
    */
   private void drawFrame() {    	
      this.canvas.queueImage(this.canvas.cameraX + 0, this.canvas.cameraY, 0, 0, 4|16 );
   }
  

  /**
   * i is the row whose name is being edited, or -1 to only show the table. While editing, the
   * first select or back press saves the table and ends editing, and the next press leaves.
   * Leaving resets endReason to 0, the labels and selectedIndex.
   */
  private void enterHighScore(int backgroundIndex, int i) {
  
   this.clearKeys();
    this.cursorColumn = 0;
    
    
    while (true) {
         // Returning here skips the resets done after a normal exit.
         if (GameCanvas2.exitState != 0) {
            return;
         }
         this.canvas.clearCommands();
         boolean a = this.state.keyStates[8];
         boolean b = this.state.keyStates[14];
         long ancientTime = System.currentTimeMillis();
         int top = 80;
         int left = 0;
         drawIdleIcon();
         this.drawString(menuItems[0][2][0], this.canvas.cameraX + left + 88, this.canvas.cameraY + top - 50, 1, 1 | 16, 1);
         this.drawString(menuLabels[22][0] + "     " + menuLabels[21][0], this.canvas.cameraX + left + 35, this.canvas.cameraY + top - 30, 1, 4 | 16, 0);
         // Name keys are applied before the rows are drawn, so a change shows in the same frame.
         if (i != -1) {
            this.editName();
         }

         
         StringBuffer line = new StringBuffer(0);
         blinkCounter = blinkCounter > 8 ? 0 : blinkCounter + 1;

        for(int row = 0; row < highScores.length; ++row) {
            line.setLength(0);
            String itemNamePlaceholder = playerNames[row];
            
            // The blank goes only into a copy, and playerNames keeps the real letter. Example:
            // "ANON" with cursorColumn 2 shows "AN N" on blink frames.
            if (i == row && blinkCounter % 4 == 0) {
               StringBuffer orignalNamePlaceholders = new StringBuffer(itemNamePlaceholder);
               orignalNamePlaceholders.setCharAt(cursorColumn, ' ');
               itemNamePlaceholder = orignalNamePlaceholders.toString();
               editingText = itemNamePlaceholder;
            }

            line.append(itemNamePlaceholder);
            int column = 35;
            // Rows are 14 pixels apart from y 80, with each score 70 pixels right of its name.
            this.drawString(line.toString(), this.canvas.cameraX + left + column, this.canvas.cameraY + top + row * 14, 0, 4 | 32, 0);
            this.drawString("" + highScores[row], this.canvas.cameraX + left + column + 70, this.canvas.cameraY + top + row * 14, 0, 4 | 32, 0);
         }

         if ((a || b) && i == -1) {
            break;
         }

         // Order matters: selectedSlot becomes -1 before updateLabels, so case 14 picks
         // menuLabels[16]. Setting i to -1 stops editName on later frames. A failed save is
         // ignored and editing still ends.
         if ((a || b) && i > -1) {
            selectedSlot = -1;
            i = -1;

            try {
                accessRecordStore((byte) 1);
            } catch (Exception ignored) {

            }

            endReason = 14;
            updateLabels();
            exitFlag = false;
            clearKeys();
         }

         this.drawString(leftLabel, this.canvas.cameraX + 3, this.canvas.cameraY + 220 - 2, cursorIndex, 4 | 32, labelFont);
         this.drawString(rightLabel, this.canvas.cameraX + 176 - 2, this.canvas.cameraY + 220 - 2, cursorIndex, 8 | 32, labelFont);
         this.refresh();
         
         while (System.currentTimeMillis() - ancientTime < (long) GameCanvas2.frameDelay) {
     	    Thread.yield();
    	}

        
    }

      exitFlag = false;
      clearKeys();
      endReason = 0;
      updateLabels();
      selectedIndex = 0;
      
  }


    /**
     * Maps endReason to the left and right soft-key texts, each taken from menuLabels[n][0];
     * unlisted values clear both. Every path ends with cursorIndex and labelFont set to 1, which
     * the screen loops pass to drawString for the labels.
     */
    public void updateLabels() {
        if (lastKeyCode > -1) clearLabels();
        switch (endReason) {
            case 0:
            case 1:
            case 7:
                leftLabel = menuLabels[8][0];
                rightLabel = "";
                break;
            case 2:
            case 6:
                leftLabel = menuLabels[8][0];
                rightLabel = menuLabels[10][0];
                break;
            case 4:
            case 5:
                leftLabel = menuLabels[8][0];
                rightLabel = menuLabels[16][0];
                break;
            case 11:
            case 25:
            case 26:
                leftLabel = "";
                rightLabel = menuLabels[16][0];
                break;
            case 12:
            case 23:
                leftLabel = "";
                rightLabel = "";
                break;
            case 14:
                // -1 means no name is being edited and shows menuLabels[16]; a table row shows
                // menuLabels[14].
                if (selectedSlot == -1) {
                    leftLabel = "";
                    rightLabel = menuLabels[16][0];
                } else {
                    leftLabel = "";
                    rightLabel = menuLabels[14][0];
                }
                break;
            case 29:
                leftLabel = "";
                rightLabel = "";
                break;
            case 13:
                leftLabel = menuLabels[9][0];
                rightLabel = "";
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 27:
                leftLabel = "";
                rightLabel = menuLabels[11][0];
                break;
            default:
                leftLabel = "";
                rightLabel = "";
                break;
        }

        cursorIndex = 1;
        labelFont = 1;
    }
    

   public void clearLabels() {
      leftLabel = "";
      rightLabel = "";
      lastKeyCode = -1;
   }

   /**
    * Keys are read by fixed index into keyStates: 1 up, 5 down, 2 left, 6 right, 8 select, 14
    * back.
    */
   private boolean isUpHeld() {
      return this.state.keyStates[1];
   }

   private boolean isDownHeld() {
      return this.state.keyStates[5];
   }

   private boolean isLeftHeld() {
      return this.state.keyStates[2];
   }

   private boolean isRightHeld() {
      return this.state.keyStates[6];
   }

   private boolean isSelectHeld() {
      return this.state.keyStates[8];
   }

   private boolean isBackHeld() {
      return this.state.keyStates[14];
   }


   /**
    * A still-held key reads as released until GameCanvas2 sets it again, so each press acts once.
    */
   public void clearKeys() {    	
	  for (int i = 0; i < state.keyStates.length; i++) {
		    state.keyStates[i] = false;
		}
	 	    
   }

    /**
     * Mode 0 loads record 1 of store "Street", and mode 1 writes it; other modes only open and
     * close the store. The layout is an int totalScore, then bytes maxLevel, savedLevel,
     * hintsEnabled, hintBits and lastMusic. Then come a UTF name and an int score for each table
     * row, and finally starRatings[1..50]. Every exception is caught here, so a load that fails
     * midway keeps the fields read so far.
     */
    private void accessRecordStore(byte mode) {
        ByteArrayInputStream inputStream = null;
        RecordStore recordStore = null;
        DataInputStream dataInput = null;
        ByteArrayOutputStream outputStream = null;
        
        try {
            // The store is created when absent, so a first load finds no records and changes
            // nothing.
            recordStore = RecordStore.openRecordStore("Street", true);
            byte[] input;
            if (mode == 0) {
                if (recordStore.getNumRecords() > 0) {
                    input = recordStore.getRecord(1);
                    if (input != null) {
                        inputStream = new ByteArrayInputStream(input);
                        dataInput = new DataInputStream(inputStream);
                        totalScore = dataInput.readInt();
                        byte levelFromRecord = dataInput.readByte();
                        // A load only raises maxLevel: in-memory 4 with stored 2 keeps 4.
                        if (maxLevel < levelFromRecord) {
                            maxLevel = levelFromRecord;
                        }
                        savedLevel = dataInput.readByte();

                        hintsEnabled = dataInput.readByte();
                        // hintBits passes through one byte, so only its low eight bits survive,
                        // sign-extended on read.
                        hintBits = dataInput.readByte();
                        lastMusic = dataInput.readByte();

                        byte index;
                        // This loop reads as many rows as highScores currently holds, so the table
                        // length must equal the length used when the record was written.
                        for (index = 0; index < highScores.length; ++index) {
                            playerNames[index] = dataInput.readUTF();
                            highScores[index] = dataInput.readInt();
                        }
                        // Reads indexes 1 to 50, matching the write loop; index 0 is never stored.
                        for (index = 1; index < 51; starRatings[index] = dataInput.readByte(), ++index) ;

                        dataInput.close();
                        inputStream.close();
                        inputStream = null;
                        dataInput = null;
                    }
                }
            } else if (mode == 1) {

                // Before writing, a stored totalScore replaces the in-memory one, unless
                // levelComplete is set or level is 1. If that read fails, the in-memory value is
                // written.
                if (!levelComplete && level != 1 && recordStore.getNumRecords() > 0) {
                    try {
                        input = recordStore.getRecord(1);
                        if (input != null) {
                            inputStream = new ByteArrayInputStream(input);
                            dataInput = new DataInputStream(inputStream);
                            totalScore = dataInput.readInt();
                            dataInput.close();
                            inputStream.close();
                            inputStream = null;
                            dataInput = null;
                        }
                    } catch (Exception ignored) {
                        ;
                    }
                }
                outputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(outputStream);
                dataOutput.writeInt(totalScore);
                dataOutput.writeByte(maxLevel);
                dataOutput.writeByte(savedLevel);
                dataOutput.writeByte(hintsEnabled);
                dataOutput.writeByte(hintBits);
                dataOutput.writeByte(lastMusic);
                byte index;
                for (index = 0; index < highScores.length; ++index) {
                    dataOutput.writeUTF(playerNames[index]);
                    dataOutput.writeInt(highScores[index]);
                }
                for (int progressIndex = 1; progressIndex < 51; ++progressIndex) {
                    dataOutput.writeByte(starRatings[progressIndex]);
                }

                byte[] data = outputStream.toByteArray();
                dataOutput.close();
                outputStream.close();
                outputStream = null;
                dataOutput = null;
                // The first save adds the record, which takes ID 1 in a fresh store; later saves
                // overwrite ID 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

     /**
      * The table is sorted high to low. A score equal to an existing one goes above it, and a zero
      * score is never entered. Example: scores 50, 30, 10, 0, 0 and a new 30 give 50, 30, 30, 10,
      * 0 with selectedSlot 1. The last row falls off.
      */
     private void insertScore(int variable) {
         try {
             int[] scoreValues = highScores;
             String[] names = playerNames;

             // Byte counters suit tables of at most 127 rows.
             for (byte i = 0; i < scoreValues.length; ++i) {
                 if (scoreValues[i] <= variable && variable != 0) {
                     // Move the lower entries one place down
                     for (byte j = (byte) (scoreValues.length - 1); j > i; --j) {
                         scoreValues[j] = scoreValues[j - 1];
                         names[j] = names[j - 1];
                     }
                     
                     selectedSlot = i;
                     scoreValues[i] = variable;
                     // The new row starts as "ANON"; editName then changes its letters through
                     // selectedSlot.
                     names[i] = "ANON";
                     return;
                 }
                 // Reset on every row passed, so selectedSlot ends at -1 when the score does not
                 // place.
                 selectedSlot = -1;
             }

         } catch (Exception ignored) {
         }
     }
    

    /**
     * Fills five rows of "ANON" with 0; any positive score that insertScore places goes above
     * them.
     */
    private void resetScores() {
        try {
            playerNames = null;
            highScores = null;
            playerNames = new String[]{"ANON", "ANON", "ANON", "ANON", "ANON"};
            highScores = new int[]{0, 0, 0, 0, 0};
        } catch (Exception e) {}

    }

    /**
     * Needs selectedSlot to be a valid row. Up and right step the letter under the cursor down or
     * up through 'A' to 'Z', wrapping at each end. Down and left move the cursor within the name.
     * Keys are cleared after each action, so a held key acts once.
     */
    public void editName() {
        StringBuffer name;
        if (this.isUpHeld()) {
            name = new StringBuffer(playerNames[selectedSlot]);
            if (name.charAt(this.cursorColumn) != 'A') {
                name.setCharAt(this.cursorColumn, (char) (name.charAt(this.cursorColumn) - 1));
            } else {
                name.setCharAt(this.cursorColumn, 'Z');
            }

            playerNames[selectedSlot] = new String(name);
            clearKeys();
        } else if (this.isRightHeld()) {
            name = new StringBuffer(playerNames[selectedSlot]);
            if (name.charAt(this.cursorColumn) != 'Z') {
                name.setCharAt(this.cursorColumn, (char) (name.charAt(this.cursorColumn) + 1));
            } else {
                name.setCharAt(this.cursorColumn, 'A');
            }

            playerNames[selectedSlot] = new String(name);
            clearKeys();
        } else if (this.isDownHeld()) {
            // With a four-letter name such as "ANON", the cursor stays within 0 to 3.
            if (this.cursorColumn < playerNames[selectedSlot].length() - 1) {
                ++this.cursorColumn;
            }
            clearKeys();
        } else if (this.isLeftHeld()) {
            if (this.cursorColumn > 0) {
                --this.cursorColumn;
            }
            clearKeys();
        }
    }

	
    
    /**
     * Allocates the array if none exists, then zeroes all 51 ratings, so a later save writes fifty
     * zero bytes.
     */
    private void clearSettings() {    
         if (starRatings == null) { starRatings = new byte[51]; }
        for (int i = 0; i < 51; i++) {
        	starRatings[i] = 0;
        }
    } 
       
    /**
     * Only command -10 has an effect: it sets isMuted for the next playSound call.
     */
    private void handleCommand(int command) {
        if (command == -10) {
            this.isMuted = true;
        }
    }
    
    
    /**
     * Opens "/<asset>.mid" from the resources as MIDI. Asset 16 plays once, and every other asset
     * loops without end because its loop count stays -1. Assets other than 0 and 16 get a variant
     * from 0 to 2 added as 5 per step.
     */
    public void playSound(int asset) {
        System.out.println("PlaySound");
        if (musicMode != 0) {
            stopSound();

            try {
                int i = -1;
                if (asset == 16) {
                    i = 1;
                }

                if (!this.isMuted) {
                    if (asset == 16 || asset == 0) {
                        // do nothing;
                    } else {
                        // A draw equal to the last variant moves up one, wrapping 2 to 0, so two
                        // plays in a row differ. Example: asset 3, x 1 and draw 1 give variant 2,
                        // which plays 13.mid.
                        enemyCount = Math.abs(random.nextInt() % 3);
                        if (x == enemyCount) {
                            enemyCount++;

                            if (enemyCount > 2) enemyCount = 0;
                        }

                        asset = asset + (5 * enemyCount);
                    }
                } else {
                    if (asset == 16 || asset == 0) {
                        // do nothing;
                    } else {
                        enemyCount = this.x ;
                        asset = asset + (5 * enemyCount);
                        this.isMuted = false;
                    }
                }
                // For assets 0 and 16, enemyCount is unchanged, so x keeps the last variant.
                x = enemyCount;
                music = Manager.createPlayer(this.getClass().getResourceAsStream("/" + asset + ".mid"), "audio/midi");
                this.music.realize();
                this.music.prefetch();

                // The loop count is set before start, since MMAPI rejects setLoopCount on a
                // started player.
                this.music.setLoopCount(i);
                this.music.start();
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * 400 equals Player.STARTED, so stop is called only on a playing player. deallocate and close
     * then release it, and music becomes null.
     */
    public void stopSound() {
        if (musicMode != 0) {
            try {
                if (this.music != null) {
                    int musicState = this.music.getState();
                    Player player = this.music;
                    if (musicState == 400) this.music.stop();

                    this.music.deallocate();
                    this.music.close();
                }

                this.music = null;
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Returns 1 to maxValue. The remainder lies between -(maxValue - 1) and maxValue - 1, and its
     * absolute value is added to 1. Example: maxValue 6 and nextInt -13 give -1, then 1, so it
     * returns 2. A maxValue of 0 throws ArithmeticException.
     */
    public int randomInt(int maxValue) {
        int value = random.nextInt();
        value = value % maxValue;
        if(value < 0) {
        	value *= -1;
        }
        return value + 1;
    }
   
}
