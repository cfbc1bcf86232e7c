/*
 * Holds the game's shared state in static fields: scene flags, play mode, score, record tables,
 * unlocked tasks and fonts. It persists that state through the SaveStore records "TASK", "STAGE"
 * and "HIGHSCORE". The constructor loads all saved data and adjusts Keypad group heights through
 * initialize, then builds a 22-slot scene table and shows the requested scene. setScene keeps or
 * rebuilds scenes depending on game_sceneState, then calls load on the current one.
 * isRecordQualified and recordScore rank a finished score into the matching table and rewrite the
 * whole HIGHSCORE blob. Static draw helpers render the scrolling backdrop, soft keys, panels and
 * menus on a 240x320 screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
{

    /**
     * The constructor resets these to 240x320. Some drawing below uses those literals directly,
     * while drawMenuPanel reads the fields.
     */
    public static int SCREEN_WIDTH = 240;
    public static int SCREEN_HEIGHT = 320;
    /**
     * setScene reads the values 3 and 5 to keep the previous scene object, and 4 and 6 to reuse an
     * existing one instead of building a new one.
     */
    public static byte game_sceneState = 0;
    public static byte playMode = -1;
    /**
     * isRecordQualified and recordScore read 0 as the highest-mark table, 1 as the survival table
     * and 2 as the per-task records.
     */
    public static byte gameState = 0;
    /**
     * Indexes taskRecord and taskRecordBy, so it must stay in 0..4 whenever a task record is
     * checked or saved.
     */
    public static byte game_stageType;
    public static boolean storyFinished = false;
    public static boolean stageSaved = false;
    public static byte playerCursor = -1;

    /**
     * Holds one advance for each character of smallChars; both hold 22 entries.
     */
    public static final byte smallAdvances[] =
    {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16
    };
    /**
     * Covers only these capitals and the space, so text drawn in smallFont is limited to them.
     */
    public static final char smallChars[] =
    "ABCDEFGHIKLNMOPRSTUVY ".toCharArray();
    public static BitmapFont smallFont = new BitmapFont((short)8, smallAdvances, (byte)31, smallChars);
    /**
     * Holds 95 entries, matching the 95 printable ASCII characters in mediumChars.
     */
    public static final byte mediumAdvances[] =
    {
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10
    };
    public static final char mediumChars[] =
    " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".toCharArray();
    public static BitmapFont mediumFont = new BitmapFont((short)9, mediumAdvances, (byte)17, mediumChars);
    public static final byte largeAdvances[] =
{
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7
    };
    public static final char largeChars[] =
" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".toCharArray();
    public static BitmapFont largeFont = new BitmapFont((short)10, largeAdvances, (byte)12, largeChars);
    /**
     * Ranked best first; recordScore keeps the order descending, and index 2 is the entry a new
     * score must reach.
     */
    public static int highestMark[] =
    {
        10000, 6000, 2000
    };
    public static String highestMarkBy[] =
    {
        "", "", ""
    };
    /**
     * Follows the same descending three-rank layout as highestMark.
     */
    public static int survivalMark[] =
    {
        1000, 600, 200
    };
    public static String survivalMarkBy[] =
    {
        "", "", ""
    };
    /**
     * Holds one entry per task in taskNames order. Task 0 counts lower as better, so the 999
     * default is easy to beat there.
     */
    public static int taskRecord[] =
    {
        999, 999, 999, 999, 999
    };
    public static String taskRecordBy[] =
    {
        "", "", "", "", ""
    };
    public static byte savedStage = 0;
    public static byte savedItems = 0;
    public static byte playerKind = 0;
    public static int score = 0;
    public static byte wins;
    public static byte losses;
    public static byte draws;
    /**
     * Written and read only as the trailing six ints of the HIGHSCORE blob in this class.
     */
    public static int vsResults[] = new int[6];
    public static final String taskNames[] =
    {
        "TIME MATCH", "BONUS HIT", "REVERSED CONTEST", "ITEM HUNTING", "POWER UP"
    };
    public static final String taskIntros[] =
    {
"Spending the nearest time as requested to reach the bottom of the platform, the player will win.", "To attain the highest mark in 60 seconds.", "The control of the game will be reversed. Once you hold the left button, the player will move in the direction of Right. The last survivor will be the winner.", "Collect the required items on different platforms.", "Player need to fill up the energy bar by moving to life-adding platform as soon as possible.", 
    };
    /**
     * Mirrors bit i of taskUnlockBits; saveTasks rebuilds the bits from this array before writing.
     */
    public static boolean taskUnlocked[] =
    {
        false, false, false, false, false
    };
    public static byte taskUnlockBits = 0;
    /**
     * drawBackground moves this 2 pixels left per call and adds 284 once it drops below -284, so
     * it cycles through the 284-pixel repeat of the star strip.
     */
    public static int backgroundX = -75;

    public GameScreen(MIDlet midlet, byte scene, short imageCount, short soundCount)
    {
        // The asset counts go to GameCanvas; the sizes are then forced to 240x320.
        super(midlet, imageCount, soundCount);
        SCREEN_WIDTH = 240;
        SCREEN_HEIGHT = 320;
        getViewport().setCacheEnabled(true);
        // Saved data and Keypad metrics must be ready before the first scene loads.
        initialize();
        // Sized for scene ids 0..21; setScene indexes it directly with no bounds check.
        scenes = new Scene[22];
        setScene(scene);
    }

    /**
     * Switches the current scene and calls load on it. Synchronized so that two switches cannot
     * interleave between clearing, creating and loading.
     */
    public final synchronized void setScene(byte id)
    {
        // In states 3 and 5 the scene being left stays in its slot so it can be returned to;
        // otherwise the slot is cleared and the object can be collected.
        if (game_sceneState != 5 
        && game_sceneState != 3) {
            scenes[currentScene] = null;
        }
        currentScene = id;
        // In states 4 and 6 no new object is made, so scenes[id] must still hold one kept earlier,
        // or the load call below throws NullPointerException.
        if (game_sceneState != 6 
        && game_sceneState != 4) {
        switch(id)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            // Every id other than 11 gets a fresh GameMenu, which presumably tells the screens
            // apart by currentScene.
            scenes[id] = new GameMenu(this);
            break;

        case 11:
            // In state 5 the existing GameScreen2 in slot 11 is kept rather than replaced.
            if (game_sceneState != 5)
            {
                scenes[id] = new GameScreen2(this);
            }
            break;
        }
        }
        scenes[currentScene].load();
    }

    private void initialize()
    {
        // Reads the TASK, STAGE and HIGHSCORE records, creating default records where none exist.
        loadTasks();
        loadStage();
        loadMarks();
        // Keypad.load must run first, because the next lines adjust the group heights it sets up.
        Keypad.load();
        smallFont.setLetterSpacing(2);
        // Shrinks groups 1, 2 and 3 by 1, 3 and 1 pixels after loading.
        Keypad.groupHeight[1]--;
        Keypad.groupHeight[2] -= 3;
        Keypad.groupHeight[3]--;
    }

    /**
     * Reads the unlock bits from record 1 of "TASK". Bit i unlocks task i; for example, 5 (binary
     * 101) unlocks tasks 0 and 2.
     */
    private static void loadTasks()
    {
        if (SaveStore.exists("TASK"))
        {
            byte data[] = SaveStore.read("TASK", 1);
            taskUnlockBits = data[0];
            // one bit per task, lowest bit first
            int bits = taskUnlockBits;
            for (int i = 0; i < 5; i++)
            {
                taskUnlocked[i] = (bits % 2) == 1;
                bits >>= 1;
            }

        }
        else
        {
            // With no store yet, it writes the current bits (all clear by default) so later reads
            // and saves at record 1 find data.
            SaveStore.remove("TASK");
            SaveStore.write("TASK", new byte[]
                    {
                        taskUnlockBits
                    });
        }
    }

    /**
     * Packs taskUnlocked back into bits before saving; for example, tasks 1 and 3 give 2 | 8 = 10.
     */
    public static void saveTasks()
    {
        taskUnlockBits = 0;
        for (int i = 0; i < 5; i++)
        {
            if (taskUnlocked[i])
            {
                taskUnlockBits |= 1 << i;
            }
        }

        SaveStore.write("TASK", 1, new byte[]
                {
                    taskUnlockBits
                });
    }

    /**
     * Record 1 of "STAGE" holds three bytes in the order stage, items, player kind. stageSaved
     * becomes true only when the store already existed, or later through saveStage.
     */
    private static void loadStage()
    {
        if (SaveStore.exists("STAGE"))
        {
            stageSaved = true;
            byte data[] = SaveStore.read("STAGE", 1);
            savedStage = data[0];
            savedItems = data[1];
            playerKind = data[2];
        }
        else
        {
            SaveStore.remove("STAGE");
            SaveStore.write("STAGE", new byte[]
                    {
                        savedStage, savedItems, playerKind
                    });
        }
    }

    public static void saveStage()
    {
        stageSaved = true;
        SaveStore.write("STAGE", 1, new byte[]
                {
                    savedStage, savedItems, playerKind
                });
    }
    /**
     * The blob layout is three (name, int) pairs for highest marks, three for survival, five for
     * task records, then six vsResults ints. It must match the writer in recordScore exactly. Any
     * exception stops reading, and fields not yet read keep their defaults.
     */
    private static  void loadMarks() 
   { if(SaveStore.exists("HIGHSCORE"))
      {
         DataInputStream ds = null;
            try
            {
                ds = new DataInputStream(new ByteArrayInputStream(SaveStore.read("HIGHSCORE", 1)));
            
                for(int i = 0; i < 3; i++)
                {
                    highestMarkBy[i] = ds.readUTF();
                    highestMark[i]  = ds.readInt();
                }

                for(int i = 0; i < 3; i++)
                {
                    survivalMarkBy[i] = ds.readUTF();
                    survivalMark[i] = ds.readInt();
                }

                for(int i = 0; i < 5; i++)
                {
                    taskRecordBy[i] = ds.readUTF();
                    taskRecord[i] = ds.readInt();
                }

                for(int i = 0; i < 6; i++)
                    vsResults[i] = ds.readInt();

            
                ds.close();
            }
            catch(Exception e) { }
      } else
      {
          // On first run the default tables are serialized in the same layout so that recordScore
          // can overwrite record 1.
          try {
              SaveStore.remove("HIGHSCORE");
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(bos);
              for(int i = 0; i < 3; i++)
                  { dos.writeUTF(highestMarkBy[i]);
                    dos.writeInt(highestMark[i]);
                  }

              for(int i = 0; i < 3; i++)
                  {
                      dos.writeUTF(survivalMarkBy[i]);
                      dos.writeInt(survivalMark[i]);
                  }

              for(int i = 0; i < 5; i++)
                  { dos.writeUTF(taskRecordBy[i]);
                    dos.writeInt(taskRecord[i]);
                  }

              for(int i = 0; i < 6; i++)
                {  
                  dos.writeInt(vsResults[i]);
               }

              dos.flush();
              SaveStore.write("HIGHSCORE", bos.toByteArray());
              dos.close();
          } catch (Exception e) {
          }
      }
   }
    
   /**
    * Decides whether score enters a table. Mode 0 and mode 1 need at least the third-ranked mark.
    * Any other mode uses the task rules below.
    */
   public static boolean isRecordQualified() 
   {
       switch(gameState)
       {
       case 0:
           if(score >= highestMark[2])
               return true;
           else
               return false;

       case 1:
           if(score >= survivalMark[2])
               return true;
           else
               return false;
       }
       
        // Task 0 counts a lower score as better; tasks 1 and 2 count a higher one as better.
        switch(game_stageType)
        {
        case 0:
       
            if(score <= taskRecord[game_stageType])
               return true;
            else
               return false;

        case 1:
        case 2:
        if(score >= taskRecord[game_stageType])
               return true;
            else
               return false;

        }
        
       // Tasks 3 and 4, or any other stage type, use lower-is-better but exclude 0. With record
       // 999, a score of 120 qualifies and a score of 0 does not.
       if(score <= taskRecord[game_stageType] && score != 0)
           return true;
       else
           return false;
   }

   /**
    * Inserts score under pname when it qualifies, then rewrites the whole HIGHSCORE blob either
    * way. It always returns true.
    */
   public final boolean recordScore(String pname)
   {
       if(pname != null && isRecordQualified())
       {
           int rank = 0;
           switch(gameState)
           {
           case 0:
               // Finds the first rank that score reaches. Qualification guarantees score >=
               // mark[2], so rank stops at 2 or earlier. A tie lands above the existing equal
               // entry.
               for(; score < highestMark[rank]; rank++);
               // Shifts the entries below the rank down by one, from the bottom up. For example,
               // {10000,6000,2000} with 7000 gives rank 1, then {10000,7000,6000}.
               for(int i = 2; i >= rank; i--)
               {
                   if(i != rank)
                   {
                       highestMark[i] = highestMark[i - 1];
                       highestMarkBy[i] = highestMarkBy[i - 1];
                   } else
                   {
                       highestMark[i] = score;
                       highestMarkBy[i] = pname;
                   }
               }

               break;

           case 1:
               for(; score < survivalMark[rank]; rank++);
               for(int i = 2; i >= rank; i--)
               {
                   if(i != rank)
                   {
                       survivalMark[i] = survivalMark[i - 1];
                       survivalMarkBy[i] = survivalMarkBy[i - 1];
                   } else
                   {
                       survivalMark[i] = score;
                       survivalMarkBy[i] = pname;
                   }
               }
               break;

           case 2:
               // A task keeps a single record, which is replaced outright.
               taskRecord[game_stageType] = score;
               taskRecordBy[game_stageType] = pname;
               break;
           }
       }
       
    // Saving happens even when pname is null or the score did not qualify, so the blob is
    // refreshed on every call.
    try {
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(bos);
              for(int i = 0; i < 3; i++)
                  { dos.writeUTF(highestMarkBy[i]);
                    dos.writeInt(highestMark[i]);
                  }

              for(int i = 0; i < 3; i++)
                  {
                      dos.writeUTF(survivalMarkBy[i]);
                      dos.writeInt(survivalMark[i]);
                  }

              for(int i = 0; i < 5; i++)
                  { dos.writeUTF(taskRecordBy[i]);
                    dos.writeInt(taskRecord[i]);
                  }

              for(int i = 0; i < 6; i++)
                {  
                  dos.writeInt(vsResults[i]);
               }

              dos.flush();
              SaveStore.write("HIGHSCORE", 1, bos.toByteArray());
              dos.close();
          } catch (Exception e) { }
      
return true;
   }
    
    /**
     * Returns -v for zero and negative values and v otherwise.
     */
    public static int abs(int v)
    {
        return v <= 0 ? -v : v;
    }

    /**
     * Paints the animated backdrop and advances its scroll by 2 pixels per call, so it must run
     * once per frame.
     */
    public static void drawBackground(Graphics2 g, String title)
    { g.setColor(0x05153d);
    g.fillRect(0, 0, 240, 320);

        g.drawImage(25, 1, 217);
        g.drawImage(26, 85 + backgroundX, 42);
        g.drawImage(27, 1 + backgroundX, 61);
        g.drawImage(26, 220 + backgroundX, 61);
        g.drawImage(27, 136 + backgroundX, 80);
        // second copy of the scrolling strip while the first one leaves the screen
        if(backgroundX + 284 < 240)
        {
            g.drawImage(26, 369 + backgroundX, 42);
            g.drawImage(27, 285 + backgroundX, 61);
            g.drawImage(26, 504 + backgroundX, 61);
            g.drawImage(27, 420 + backgroundX, 80);
        }
        // Moving the scroll here means the blinking and the streak below already use the next
        // frame's offset.
        backgroundX -= 2;
        if(backgroundX < -284)
            backgroundX += 284;
        // Shows the image 28 stars for 5 calls, then hides them for 5, because the offset moves 2
        // per call across a 20-unit cycle.
        if(-backgroundX % 20 < 10)
        {
            g.drawImage(28, 15, 7);
            g.drawImage(28, 116, 2);
            g.drawImage(28, 84, 30);
        }
        // A streak shows while t = (-backgroundX/2) % 50 is 39..49. For example, backgroundX = -78
        // gives t = 39, sx = 260 - 35 = 225 and sy = -10, and each later t moves it 20 left and 7
        // down.
        if(-backgroundX / 2 % 50 > 38)
        {
            g.setColor(0xffffff);
            int sx = 260 + ((-backgroundX / 2) % 50 - 39) * -20 + (-backgroundX / 10) * -5;
            int sy = -10 + ((-backgroundX / 2) % 50 - 39) * 7;
            // The two offset lines give a streak 2 pixels wide.
            for(int i = 0; i < 2; i++)
                g.drawLine(sx + i, sy, sx - 20 + i, sy + 10);

        }
        g.resetClip();
        // Image 30 is drawn again right beside itself, with flag 1 passed to drawKeepingClip.
        g.drawImage(30, 13, 12);
        g.drawKeepingClip(30, 13 + Keypad.spriteW[30], 12, 1);
        if(title != null)
            smallFont.drawStringAligned(g, 120, 5, title, (byte)1);
    }

    
    /**
     * Draws soft-key tabs along the bottom edge, sized to their labels plus 4 pixels. For example,
     * with tile width 10, cap width 8 and a 34-pixel label, tiles go at 0, 10 and 20, the cap at
     * 30, and the label is centred at 19.
     */
    public static void drawSoftKeys(Graphics2 g, String leftCommand, String rightCommand) {
    	
    	g.resetClip();
    	 if(leftCommand != null) {
             int pos_x = 0;
             int width = mediumFont.measureString(leftCommand) + 4;
             for(; width > pos_x + Keypad.spriteW[12]; pos_x += Keypad.spriteW[11]) {
            	 g.drawImage(11, pos_x, 320 - Keypad.spriteH[12]);
             }
             g.drawImage(12, pos_x, 320 - Keypad.spriteH[12]);
             mediumFont.drawStringAligned(g, (pos_x + Keypad.spriteW[12]) >> 1, 300, leftCommand, (byte)1);
    	 }
         if(rightCommand != null) {
             int width = mediumFont.measureString(rightCommand) + 4;
             int pos_x = 0;
             // The right tab grows leftward from the screen edge. pos_x is advanced before
             // drawing, so the first tile starts one tile width inside x=240.
             while(width > pos_x + Keypad.spriteW[12]) {
                 pos_x += Keypad.spriteW[11];
            	 g.drawImage(11, 240 - pos_x, 320 - Keypad.spriteH[12]);
             }
             g.drawKeepingClip(12, 240 - pos_x - Keypad.spriteW[12],  320 - Keypad.spriteH[12], 1);
             mediumFont.drawStringAligned(g, 240 - ((Keypad.spriteW[12] + pos_x) >> 1), 300, rightCommand, (byte)1);
         }

     }
    
    /**
     * The text area is Keypad group 14 at (26, 67), drawn over the backdrop.
     */
    public static void drawTextPanel(Graphics2 g, String title)
    {
        drawBackground(g, title);
        Keypad.drawGroup(g, 14, 26, 67, 0);
    }
    

    /**
     * Shows the message on a single line between two copies of group 13. The second copy starts 17
     * + 2 pixels below the first one's bottom, leaving room for the text.
     */
    public static void drawMessagePanel(Graphics2 g, String title, String message)
    {
        drawBackground(g, title);
        Keypad.drawGroup(g, 13, 26, 67, 0);
        g.resetClip();
        mediumFont.drawStringAligned(g, 120, 67 + Keypad.groupHeight[13] + 1, message, (byte)1);
        Keypad.drawGroup(g, 13, 26, 67 + Keypad.groupHeight[13] + 17 + 2, 0);
        g.resetClip();
    }

    /**
     * Centres a rounded box of 19 pixels per item plus two spare rows. For example, 3 items give a
     * box 95 pixels high at y 111, with labels at 131, 150 and 169. A null array draws nothing.
     */
    public static void drawMenuPanel(Graphics2 g, String items[])
    {
        if(items == null)
            return;
        g.setColor(0xa37941);
        int count = items.length;
       g.fillRoundRect(10, ((SCREEN_HEIGHT - 19 * (count + 2)) / 2) - 1, SCREEN_WIDTH - 20, 19 * (count + 2), 45, 45);
        g.setColor(0xf9c575);
        // The lighter fill is inset 2 pixels on each side, so the darker colour shows as a border.
        g.fillRoundRect(12, ((SCREEN_HEIGHT - 19 * (count + 2)) / 2) - 1 + 2, SCREEN_WIDTH - 20 - 4, 19 * (count + 2) - 4, 45, 45);
        for(int i = 0; i < count; i++)
        {
                   largeFont.drawStringAligned(g, SCREEN_WIDTH >> 1, ((SCREEN_HEIGHT - 19 * (count + 2)) / 2) + (i + 1) * 19, items[i], (byte)1);
        }

    }

}
