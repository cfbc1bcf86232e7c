import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
{

    public static int SCREEN_WIDTH = 240;
    public static int SCREEN_HEIGHT = 320;
    public static byte game_sceneState = 0;
    public static byte old_sceneState = -1;
    public static byte gameState = 0;
    public static byte game_stageType;
    public static boolean initializing = false;
    public static boolean loading = false;
    public static byte soft_key = -1;

    public static final byte smallAdvances[] =
    {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16
    };
    public static final char smallChars[] =
    "ABCDEFGHIKLNMOPRSTUVY ".toCharArray();
    public static BitmapFont smallFont = new BitmapFont((short)8, smallAdvances, (byte)31, smallChars);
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
    public static int highestMark[] =
    {
        10000, 6000, 2000
    };
    public static String highestMarkBy[] =
    {
        "", "", ""
    };
    public static int fastestTime[] =
    {
        1000, 600, 200
    };
    public static String fastestTimeBy[] =
    {
        "", "", ""
    };
    public static int immediateTime[] =
    {
        999, 999, 999, 999, 999
    };
    public static String immediateTimeBy[] =
    {
        "", "", "", "", ""
    };
    public static byte stageA = 0;
    public static byte stageB = 0;
    public static byte stageC = 0;
    public static int score = 0;
    public static byte platformcount;
    public static byte jumpnum;
    public static byte blockcol;
    public static int taskstate[] = new int[6];
    public static final String formNames[] =
    {
        "TIME MATCH", "BONUS HIT", "REVERSED CONTEST", "ITEM HUNTING", "POWER UP"
    };
    public static final String formIntros[] =
    {
"Spending the nearest time as requested to reach the bottom of the platform, the player will win.", "To attain the highest mark in 60 seconds.", "The control of the game will be reversed. Once you hold the left button, the player will move in the direction of Right. The last survivor will be the winner.", "Collect the required items on different platforms.", "Player need to fill up the energy bar by moving to life-adding platform as soon as possible.", 
    };
    public static boolean isCompleted[] =
    {
        false, false, false, false, false
    };
    public static byte completedNum = 0;
    public static int info_X = -75;

    public GameScreen(MIDlet midlet, byte scene, short w, short h)
    {
        super(midlet, w, h);
        SCREEN_WIDTH = 240;
        SCREEN_HEIGHT = 320;
        getViewport().setCacheEnabled(true);
        initialize();
        scenes = new Scene[22];
        setScene(scene);
    }

    public final synchronized void setScene(byte id)
    {
        if (game_sceneState != 5 
        && game_sceneState != 3) {
            scenes[currentScene] = null;
        }
        currentScene = id;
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
            scenes[id] = new GameMenu(this);
            break;

        case 11:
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
        loadSteps();
        loadStage();
        loadMarks();
        Keypad.load();
        smallFont.setLetterSpacing(2);
        Keypad.groupY[1]--;
        Keypad.groupY[2] -= 3;
        Keypad.groupY[3]--;
    }

    private static void loadSteps()
    {
        if (SaveStore.exists("TASK"))
        {
            byte data[] = SaveStore.read("TASK", 1);
            completedNum = data[0];
            // one bit per task, lowest bit first
            int st = completedNum;
            for (int i = 0; i < 5; i++)
            {
                isCompleted[i] = (st % 2) == 1;
                st >>= 1;
            }

        }
        else
        {
            SaveStore.remove("TASK");
            SaveStore.write("TASK", new byte[]
                    {
                        completedNum
                    });
        }
    }

    public static void loadImages()
    {
        completedNum = 0;
        for (int i = 0; i < 5; i++)
        {
            if (isCompleted[i])
            {
                completedNum |= 1 << i;
            }
        }

        SaveStore.write("TASK", 1, new byte[]
                {
                    completedNum
                });
    }

    private static void loadStage()
    {
        if (SaveStore.exists("STAGE"))
        {
            loading = true;
            byte data[] = SaveStore.read("STAGE", 1);
            stageA = data[0];
            stageB = data[1];
            stageC = data[2];
        }
        else
        {
            SaveStore.remove("STAGE");
            SaveStore.write("STAGE", new byte[]
                    {
                        stageA, stageB, stageC
                    });
        }
    }

    public static void saveStage()
    {
        loading = true;
        SaveStore.write("STAGE", 1, new byte[]
                {
                    stageA, stageB, stageC
                });
    }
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
                    fastestTimeBy[i] = ds.readUTF();
                    fastestTime[i] = ds.readInt();
                }

                for(int i = 0; i < 5; i++)
                {
                    immediateTimeBy[i] = ds.readUTF();
                    immediateTime[i] = ds.readInt();
                }

                for(int i = 0; i < 6; i++)
                    taskstate[i] = ds.readInt();

            
                ds.close();
            }
            catch(Exception e) { }
      } else
      {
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
                      dos.writeUTF(fastestTimeBy[i]);
                      dos.writeInt(fastestTime[i]);
                  }

              for(int i = 0; i < 5; i++)
                  { dos.writeUTF(immediateTimeBy[i]);
                    dos.writeInt(immediateTime[i]);
                  }

              for(int i = 0; i < 6; i++)
                {  
                  dos.writeInt(taskstate[i]);
               }

              dos.flush();
              SaveStore.write("HIGHSCORE", bos.toByteArray());
              dos.close();
          } catch (Exception e) {
          }
      }
   }
    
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
           if(score >= fastestTime[2])
               return true;
           else
               return false;
       }
       
        switch(game_stageType)
        {
        case 0:
       
            if(score <= immediateTime[game_stageType])
               return true;
            else
               return false;

        case 1:
        case 2:
        if(score >= immediateTime[game_stageType])
               return true;
            else
               return false;

        }
        
       if(score <= immediateTime[game_stageType] && score != 0)
           return true;
       else
           return false;
   }

   public final boolean recordScore(String pname)
   {
       if(pname != null && isRecordQualified())
       {
           int rank = 0;
           switch(gameState)
           {
           case 0:
               for(; score < highestMark[rank]; rank++);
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
               for(; score < fastestTime[rank]; rank++);
               for(int i = 2; i >= rank; i--)
               {
                   if(i != rank)
                   {
                       fastestTime[i] = fastestTime[i - 1];
                       fastestTimeBy[i] = fastestTimeBy[i - 1];
                   } else
                   {
                       fastestTime[i] = score;
                       fastestTimeBy[i] = pname;
                   }
               }
               break;

           case 2:
               immediateTime[game_stageType] = score;
               immediateTimeBy[game_stageType] = pname;
               break;
           }
       }
       
    try {
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(bos);
              for(int i = 0; i < 3; i++)
                  { dos.writeUTF(highestMarkBy[i]);
                    dos.writeInt(highestMark[i]);
                  }

              for(int i = 0; i < 3; i++)
                  {
                      dos.writeUTF(fastestTimeBy[i]);
                      dos.writeInt(fastestTime[i]);
                  }

              for(int i = 0; i < 5; i++)
                  { dos.writeUTF(immediateTimeBy[i]);
                    dos.writeInt(immediateTime[i]);
                  }

              for(int i = 0; i < 6; i++)
                {  
                  dos.writeInt(taskstate[i]);
               }

              dos.flush();
              SaveStore.write("HIGHSCORE", 1, bos.toByteArray());
              dos.close();
          } catch (Exception e) { }
      
return true;
   }
    
    public static int abs(int v)
    {
        return v <= 0 ? -v : v;
    }

    public static void drawBackground(Graphics2 g1, String title)
    { g1.setColor(0x05153d);
    g1.fillRect(0, 0, 240, 320);

        g1.drawImage(25, 1, 217);
        g1.drawImage(26, 85 + info_X, 42);
        g1.drawImage(27, 1 + info_X, 61);
        g1.drawImage(26, 220 + info_X, 61);
        g1.drawImage(27, 136 + info_X, 80);
        // second copy of the scrolling strip while the first one leaves the screen
        if(info_X + 284 < 240)
        {
            g1.drawImage(26, 369 + info_X, 42);
            g1.drawImage(27, 285 + info_X, 61);
            g1.drawImage(26, 504 + info_X, 61);
            g1.drawImage(27, 420 + info_X, 80);
        }
        info_X -= 2;
        if(info_X < -284)
            info_X += 284;
        if(-info_X % 20 < 10)
        {
            g1.drawImage(28, 15, 7);
            g1.drawImage(28, 116, 2);
            g1.drawImage(28, 84, 30);
        }
        if(-info_X / 2 % 50 > 38)
        {
            g1.setColor(0xffffff);
            int sx = 260 + ((-info_X / 2) % 50 - 39) * -20 + (-info_X / 10) * -5;
            int sy = -10 + ((-info_X / 2) % 50 - 39) * 7;
            for(int i = 0; i < 2; i++)
                g1.drawLine(sx + i, sy, sx - 20 + i, sy + 10);

        }
        g1.resetClip();
        g1.drawImage(30, 13, 12);
        g1.drawKeepingClip(30, 13 + Keypad.spriteW[30], 12, 1);
        if(title != null)
            smallFont.drawStringAligned(g1, 120, 5, title, (byte)1);
    }

    
    public static void drawTitleBar(Graphics2 g1, String curCommand, String otherCommand) {
    	
    	g1.resetClip();
    	 if(curCommand != null) {
             int pos_x = 0;
             int width = mediumFont.measureString(curCommand) + 4;
             for(; width > pos_x + Keypad.spriteW[12]; pos_x += Keypad.spriteW[11]) {
            	 g1.drawImage(11, pos_x, 320 - Keypad.spriteH[12]);
             }
             g1.drawImage(12, pos_x, 320 - Keypad.spriteH[12]);
             mediumFont.drawStringAligned(g1, (pos_x + Keypad.spriteW[12]) >> 1, 300, curCommand, (byte)1);
    	 }
         if(otherCommand != null) {
             int pos_x = mediumFont.measureString(otherCommand) + 4;
             int tmp = 0;
             while(pos_x > tmp + Keypad.spriteW[12]) {
                 tmp += Keypad.spriteW[11];
            	 g1.drawImage(11, 240 - tmp, 320 - Keypad.spriteH[12]);
             }
             g1.drawKeepingClip(12, 240 - tmp - Keypad.spriteW[12],  320 - Keypad.spriteH[12], 0x01);
             mediumFont.drawStringAligned(g1, 240 - ((Keypad.spriteW[12] + tmp) >> 1), 300, otherCommand, (byte)1);
         }

     }
    
    public static void drawTextPanel(Graphics2 g1, String title)
    {
        drawBackground(g1, title);
        Keypad.drawGroup(g1, 14, 26, 67, 0);
    }
    

    public static void drawMessagePanel(Graphics2 g1, String title, String message)
    {
        drawBackground(g1, title);
        Keypad.drawGroup(g1, 13, 26, 67, 0);
        g1.resetClip();
        mediumFont.drawStringAligned(g1, 120, 67 + Keypad.groupY[13] + 1, message, (byte)1);
        Keypad.drawGroup(g1, 13, 26, 67 + Keypad.groupY[13] + 17 + 2, 0);
        g1.resetClip();
    }

    public static void drawMenuPanel(Graphics2 g1, String items[])
    {
        if(items == null)
            return;
        g1.setColor(0xa37941);
        int count = items.length;
       g1.fillRoundRect(10, ((SCREEN_HEIGHT - 19 * (count + 2)) / 2) - 1, SCREEN_WIDTH - 20, 19 * (count + 2), 45, 45);
        g1.setColor(0xf9c575);
        g1.fillRoundRect(12, ((SCREEN_HEIGHT - 19 * (count + 2)) / 2) - 1 + 2, SCREEN_WIDTH - 20 - 4, 19 * (count + 2) - 4, 45, 45);
        for(int i = 0; i < count; i++)
        {
                   largeFont.drawStringAligned(g1, SCREEN_WIDTH >> 1, ((SCREEN_HEIGHT - 19 * (count + 2)) / 2) + (i + 1) * 19, items[i], (byte)1);
        }

    }

}
