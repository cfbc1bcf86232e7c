public final class GameScreen2 implements Scene{
   public GameScreen game;
   public long startTime=0L;
   public byte mode=-1;
   public String[] lines;
   public byte[] tileData;
   public byte phase2;
   public boolean active2;
   public boolean active3;
   public byte level;
   public int ticks;
   public byte attackMaskA;
   public int frame;
   public byte[] buffer;
   public int scrollY;
   public byte phase;
   public byte laneCount;
   public short depth;
   public boolean blackout;
   public Actor[] actors;
   public boolean[] movingLeft;
   public boolean[] movingRight;
   public boolean[] collected;
   public byte actorCount;
   public static int[] cooldowns;
   public Obstacle[] obstacles;
   public byte[] cellTable;
   public short cellIndex;
   public short cursorY;
   public int limit;
   public boolean autoPlay=false;
   public static final int MARGIN = GameScreen.screenWidth-10;

   //one frame: scrolling, actor movement and obstacle contacts
   private void   update2(){
      // The cooldown is set to 8 on a top-edge hit.
      for(int v=0;v<actorCount;v++) if(cooldowns[v] > 0) cooldowns[v]--;

      scrollY+=phase;

      if(GameScreen.mode != 1){
         depth=(short)(actors[0].startY/10-18-11);
         // Skipped when phase is 0 to avoid dividing by zero.
         if(GameScreen.mode == 2 && phase != 0) ticks = scrollY/phase;
      }
      else{//distance counted every 10 px, speed rises with it
         // Distance is counted in 10 px steps; ticks keeps the last counted startY rounded down,
         // so the remainder carries over. For example, startY 137 and ticks 120 give dy 1 and
         // ticks 130. A gap of exactly 10 waits a frame.
         if(actors[0].startY-ticks > 10){
            final int dy = (actors[0].startY-ticks)/10;
            ticks = actors[0].startY/10*10;
            depth+=dy;
            if(depth >= 9999) depth = 9999;
         }
         if(depth > 300){
            // Runs on every frame while depth is 301 to 304, 600 to 604 or 900 to 904.
            if(depth%300 < 5 && depth < 1200) setAction((byte)1);
            // Scroll speed rises by 1 every 300 units of depth: depth 650 gives 4, and it is
            // capped at 10.
            phase = (byte)(2 + depth/300);
            if(phase > 10) phase = 10;
         }
      }

      spawnObstacles();
      // One slot per player: index i writes here and the loop after the actors reads two entries,
      // so actorCount must not exceed 2.
      final int[] _avoid = new int[]{-1,-1};
      for(int i=0;i<actorCount;i++){
         // startX/startY hold the committed position and x/y this frame's attempt; setting x back
         // to startX undoes the move.
         actors[i].x = actors[i].startX;
         actors[i].y = actors[i].startY;
         byte stepA = -1;
         if(actors[i].energy > 0 && frame%5==0) addScore(i, 10);

         if(!collected[i]){
            if(actors[i].ground != 2){
               if(movingLeft[i] && actors[i].energy > 0){
                  actors[i].speed = (byte)(-1*actors[i].animSpeed);
                  stepA = 1;
               }
               else if(movingRight[i] && actors[i].energy > 0){
                  actors[i].speed = (byte)(1*actors[i].animSpeed);
                  stepA = 2;
               }
               else actors[i].speed = 0;
            }
         }
         else actors[i].speed = 0;
         actors[i].x += actors[i].speed;

         // Movement is clamped to 10..MARGIN.
         if(actors[i].x <= 10) actors[i].x = 10;
         if(actors[i].x >= MARGIN) actors[i].x = MARGIN;

         if(actors[i].energy > 0) actors[i].y += actors[i].fallSpeed;
         else if(actors[i].startY - actors[i].tileSize < scrollY + GameScreen.screenHeight
              && actors[i].startX < GameScreen.screenWidth) actors[i].y += actors[i].fallSpeed;
         else if(i==1 || (GameScreen.mode == 2 && GameScreen.prevScene != 1)){
            // Parked past the right edge; later checks on startX < screenWidth then skip this
            // actor.
            actors[i].startX = (short)(GameScreen.screenWidth+30);//out of screen
         }

         if(autoPlay && i == 0){
            actors[i].energy = 100;
            if(actors[i].y > scrollY + GameScreen.screenHeight) actors[i].y = actors[i].startY;
         }
         // In mode 2 with stageType 0, a live actor 303 px or more below scrollY takes the landed
         // branch.
         if(GameScreen.mode != 2 || GameScreen.stageType != 0 || actors[i].y - scrollY < 303 || actors[i].energy <= 0){
            actors[i].ground = -1;
            final int foot_left = actors[i].x - 2;
            for(int k=0;k < obstacles.length; k++){
               // Bit 0x20 is set after the actor loop on the obstacle an actor stood on when it
               // hit the top edge; such an obstacle is skipped here and can no longer be stood on.
               final boolean advancing = (obstacles[k].state & 0x20) == 32 && obstacles[k].state > 0;

               if(obstacles[k].type != -1 && !advancing){
                  final boolean breaking = obstacles[k].type == 7 && obstacles[k].timer >= 2;

                  // A negative state is a pending flip; it turns positive once the actor has held
                  // its action more than 2 frames, or is no longer in action 9 or 10.
                  if(obstacles[k].state <= -1
                  && (actors[i].moveCount > 2 || (actors[i].action != 9 && actors[i].action != 10))){
                     obstacles[k].state = (byte)-obstacles[k].state;
                  }
                  // Bit 1 marks an obstacle stood on this frame; it is cleared every frame and set
                  // again on contact, except for types 1 and 7.
                  if((obstacles[k].state & 1) == 1
                  && obstacles[k].type != 1
                  && obstacles[k].type != 7) obstacles[k].state &= ~1;

                  // Once a type 15 obstacle is within 25 px of the screen bottom, scrolling stops
                  // and the old speed kept in laneCount pulls the other obstacles up by that much
                  // each frame.
                  if(obstacles[k].type == 15){//stops the scroll and pulls the other obstacles up
                     if(obstacles[k].scrollPos < scrollY + GameScreen.screenHeight - 25){
                        // The guard keeps later frames from overwriting the saved speed with 0.
                        if(phase != 0){
                           laneCount = phase;
                           phase = 0;
                        }
                        for(int e = 0; e < obstacles.length; e++){
                           if(obstacles[e].type != -1
                           && obstacles[e].type != 15 && obstacles[e].scrollPos > scrollY) obstacles[e].scrollPos -= laneCount;
                        }
                     }
                     if(actors[i].y >= obstacles[k].scrollPos){
                        actors[i].ground = obstacles[k].type;
                        buffer[i] = (byte)k;
                        actors[i].y = obstacles[k].scrollPos+1;
                        if(!movingLeft[i] && !movingRight[i]) stepA = 13;
                        if(actors[i].moveCount > 3 && mode != 5) setPhase((byte)5);
                        Keypad.play(2,false);
                     }
                  }
                  else if(!breaking && actors[i].energy > 0){
                     // Obstacle box: 58 px wide centred on screenX, 12 px tall starting at
                     // scrollPos.
                     final int xx = obstacles[k].screenX - 29;
                     final short yy = obstacles[k].scrollPos;
                     final boolean overlap = Keypad.overlaps(foot_left,actors[i].y,5,1,xx,yy,58,12);
                     // Sweeps from last frame's startY down to the new y, so a fall faster than
                     // the 12 px platform height still lands instead of passing through.
                     final boolean overlap2 = Keypad.overlaps(foot_left,actors[i].startY,5,actors[i].y-actors[i].startY,xx,yy,58,12);
                     //side walls block horizontal movement
                     if(actors[i].startX+2 < obstacles[k].screenX-29
                     && actors[i].x+2 >= obstacles[k].screenX-29){
                        if(obstacles[k].type != 1){
                           if(actors[i].y > obstacles[k].scrollPos+3
                           && actors[i].y-25 < obstacles[k].scrollPos){
                              actors[i].x = actors[i].startX;
                              break;
                           }
                        }
                        else if(actors[i].y > obstacles[k].scrollPos+12
                             && actors[i].y-25 < obstacles[k].scrollPos){
                           actors[i].x = actors[i].startX;
                           break;
                        }
                     }
                     else if(actors[i].startX-2 > obstacles[k].screenX+29
                          && actors[i].x-2 <= obstacles[k].screenX+29){
                        if(obstacles[k].type != 1){
                           if(actors[i].y > obstacles[k].scrollPos+3
                           && actors[i].y-25 < obstacles[k].scrollPos){
                              actors[i].x = actors[i].startX;
                              break;
                           }
                        }
                        else if(actors[i].y > obstacles[k].scrollPos+12
                             && actors[i].y-25 < obstacles[k].scrollPos){
                           actors[i].x = actors[i].startX;
                           break;
                        }
                     }
                     if((overlap || overlap2) && actors[i].energy > 0){
                        actors[i].ground = obstacles[k].type;
                        buffer[i] = (byte)k;
                        // Type 1 neither snaps the actor onto its top nor gets marked occupied;
                        // type 7 is snapped but not marked.
                        if(obstacles[k].type != 1){
                           if(obstacles[k].type != 7) obstacles[k].state |= 1;
                           actors[i].y = obstacles[k].scrollPos+1;
                        }

                        byte step;
                        if((step=setStepAfterTouched(i,k)) != -1) stepA = step;
                        if(   !collected[i]
                        &&  !movingLeft[i] && !movingRight[i]
                        &&  obstacles[k].type != 1 && obstacles[k].type != 7
                        &&  obstacles[k].type != 8){
                           //standing on an edge
                           if(Keypad.overlaps(actors[i].x-2,actors[i].y-25,5,25,xx-1,yy,3,12)) stepA = 5;
                           if(Keypad.overlaps(actors[i].x-2,actors[i].y-25,5,25,xx+58-2,yy,3,12)) stepA = 6;
                        }

                        if(!collected[i] && obstacles[k].type != 1
                                         && obstacles[k].type != 7
                                         && obstacles[k].type < 10){
                           if(actors[i].action == 3){
                              stepA = 9;
                              obstacles[k].state *= -1;
                           }
                           else if(actors[i].action == 4){
                              stepA = 10;
                              obstacles[k].state *= -1;
                           }
                        }
                        // Carries the actor along with a moving obstacle.
                        actors[i].x += obstacles[k].dx;
                        actors[i].y += obstacles[k].dy;
                     }
                  }
               }
            }
            if(actors[i].ground == -1){//not standing on anything
               // buffer value 9 means no remembered obstacle; the lines below index obstacles with
               // it unguarded, so obstacles needs at least ten slots.
               if(buffer[i] < 9 && obstacles[buffer[i]].type == 5) actors[i].moveCount = 0;
               if(!collected[i]){
                  if(movingLeft[i]) stepA = 3;
                  else if(movingRight[i]) stepA = 4;
                  else if(actors[i].action != 14){
                     if(actors[i].action != 3 && actors[i].action != 4) stepA = 11;
                     else stepA = actors[i].action;
                  }
               }
               // Stepping off sideways flips the obstacle's state (0 becomes -1) and lifts the
               // actor 2 px.
               if( (   movingLeft[i] && actors[i].action == 1
                     ||movingRight[i]&& actors[i].action == 2)
                     && obstacles[buffer[i]].type != 1){
                  if(obstacles[buffer[i]].state == 0) obstacles[buffer[i]].state = -1;
                  else obstacles[buffer[i]].state *= -1;
                  actors[i].y -= 2;
               }
               if(obstacles[buffer[i]].type == 1) buffer[i] = 9;
            }

            //reached the top edge of the screen
            if(   actors[i].y - actors[i].tileSize + 2 < scrollY + Keypad.bounds[2]
            &&  actors[i].startX < GameScreen.screenWidth){
               if(actors[i].action != 12){
                  if(cooldowns[i]==0){
                     if(GameScreen.mode != 2 || GameScreen.stageType == 2 || GameScreen.stageType == 4) actors[i].energy += 10*(-5+actors[i].strength);
                     SoundManager.vibrate();
                     // When vibration is off, player 0 gets setAction(7) instead.
                     if(!SoundManager.isVibrateEnabled() && i == 0) setAction((byte)7);
                     cooldowns[i] = 8;
                  }
                  if(actors[i].energy < 0) actors[i].energy = 0;
                  if(collected[i]){
                     collected[i]=false;
                     addScore(i, 20000);
                  }
                  stepA = 12;
                  Keypad.tone(1);
               }
               _avoid[i] = buffer[i];
               // Pushes the actor down one pixel more than the scroll advanced.
               actors[i].y += phase+1;
            }

            byte pending;
            if(GameScreen.mode != 2 && (pending = pendingAction()) != -1 && !collected[i]) stepA = pending;
            if(actors[i].energy <= 0){
               if(i == 0) setAction((byte)7);
               actors[i].act((byte)12);
            }
            else if(stepA != -1 && stepA != actors[i].action && (actors[i].action != 12 || actors[i].moveCount >= 3)){
               if(actors[i].action == 14){
                  actors[i].moveCount++;
                  if(actors[i].moveCount > 2){
                     // Leaving action 14 drops the actor 32 px, only on the frame moveCount
                     // becomes 3.
                     actors[i].y += actors[i].moveCount == 3 ? 32 : 0;
                     if(movingLeft[i]) stepA = 3;
                     else if(movingRight[i]) stepA = 4;
                  }
               }
               else if(actors[i].ground != 6 && actors[i].ground != 5 && actors[i].ground < 10) actors[i].moveCount = 0;
               else if(actors[i].action != 3 && actors[i].action != 4 && actors[i].action != 11
                    && actors[i].action != 5 && actors[i].action != 6) actors[i].moveCount++;
               else actors[i].moveCount = 0;
               actors[i].act(stepA);
            }
            else{
               // moveCount saturates at 127.
               if(actors[i].moveCount < 127) actors[i].moveCount++;
               if(actors[i].action == 14 && actors[i].moveCount > 2){
                  actors[i].action = 4;
                  actors[i].y += 32;
               }
               actors[i].act((byte)-1);
            }
            // In mode 2 the commit happens after the player-to-player check below, which needs
            // startX as last frame's position.
            if(GameScreen.mode != 2){
               // startX is committed only inside the playfield and while alive, so a parked actor
               // keeps its off-screen startX.
               if(actors[i].x >= 10
               && actors[i].x <= GameScreen.screenWidth-10
               && actors[i].energy > 0) actors[i].startX = (short)actors[i].x;
               actors[i].startY = (short)actors[i].y;
            }

            final byte height = actors[i].tileSize;
            switch(GameScreen.mode){
            case 0:
                  // limit steps 1800, 3600, 5400, 7200, 9000, with setPhase(4) at each step; at
                  // 9000 blackout is set instead.
                  if(scrollY >= limit-GameScreen.screenHeight){
                     if(limit < 9000){
                        setPhase((byte)4);
                        switch(limit){
                        case 1800:limit=3600;break;
                        case 3600:limit=5400;break;
                        case 5400:limit=7200;break;
                        case 7200:limit=9000;break;
                        default:break;
                        }
                        if(limit >= 5400) phase=3;
                        if(limit==5400) setAction((byte)1);
                     }
                     else if(scrollY >= limit-Keypad.sizes[5]/2) blackout=true;
                  }
                  // Falling below the screen ends the run: score goes to unlockTasks and energy
                  // becomes -1.
                  if(actors[i].startY - height > scrollY + GameScreen.screenHeight){
                     unlockTasks(actors[i].score);
                     actors[i].energy = -1;
                  }
            break;
            case 1:
                  if(actors[i].startY - height > scrollY + GameScreen.screenHeight){
                     // unlockTasks runs only when energy is already negative, so not on the frame
                     // energy is first set to -1.
                     if(actors[i].energy < 0) unlockTasks(actors[i].score);
                     actors[i].energy = -1;
                  }
                  if((scrollY >> 2) + GameScreen.screenHeight > Keypad.sizes[6] + Keypad.sizes[7] + Keypad.sizes[7]){//map bottom
                     wrapScroll();
                  }
            break;
            case 2:
                  if(actors[i].startY - height > scrollY + GameScreen.screenHeight){
                     actors[i].energy = 0;
                     buffer[i] = 9;
                  }
            break;
            default:break;
            }
         }
         else{//landed on the ground
            actors[i].y = 303 + scrollY;
            // Set once: ticks 130 gives score 30.
            if(actors[i].score == 0) actors[i].score = Math.abs(ticks-100);
            actors[i].ground = 15;
            actors[i].moveCount = -1;

            if(!movingLeft[i] && !movingRight[i]) stepA = 0;
            actors[i].act(stepA);
            actors[i].fallSpeed = phase;
            if(actors[i].x >= 10
            && actors[i].x <= GameScreen.screenWidth-10
            && actors[i].energy > 0) actors[i].startX = (short)actors[i].x;
            actors[i].startY = (short)actors[i].y;
         }
      }
      for(int i=0;i<2;i++){
         if(_avoid[i] != -1
         && obstacles[_avoid[i]].type != -1
         && (obstacles[_avoid[i]].state & 0x20) != 32){
            obstacles[_avoid[i]].state |= 0x20;
         }
      }

      // Mode 2: player boxes are 14 px wide centred on x and tileSize tall. When both startX are
      // equal, both blocks below run.
      if(GameScreen.mode == 2){//players collision-check
            final int xx1=actors[0].x-7;
            final int xx2=actors[1].x-7;
            final byte height =  actors[0].tileSize;
            final byte height2 = actors[1].tileSize;
            if(Keypad.overlaps(xx1,actors[0].y-height
                              ,14,height
                              ,xx2,actors[1].y-height2
                              ,14,height2
            )){
               if(actors[0].startX >= actors[1].startX){
                  //limit the step of both players
                  if(actors[0].x <= actors[1].x){
                     int lp;
                     // Once the players have crossed, each one's step is limited to 5 px for
                     // player 0 and 7 px for player 1.
                     if( (lp=actors[0].x-actors[0].startX) > 5) actors[0].x = actors[0].startX+5;
                     else if(lp < -5) actors[0].x = actors[0].startX-5;
                     if( (lp=actors[1].x-actors[1].startX) > 7) actors[1].x = actors[1].startX+7;
                     else if(lp < -7) actors[1].x = actors[1].startX-7;
                  }
                  if(movingLeft[0] && movingRight[1]){
                     // Moving toward each other: both are placed 20 px apart around their midpoint
                     // and stopped.
                     final int n = (actors[0].startX+actors[1].startX)/2;
                     if(actors[0].startX > actors[1].startX){
                         actors[0].x = n+10;
                         actors[1].x = n-10;
                     }
                     else{
                         actors[0].x = n-10;
                         actors[1].x = n+10;
                     }
                     actors[0].speed = 0;
                     actors[1].speed = 0;
                  }
                  else if(movingLeft[0]){
                     // The pushed player stays 14 px away; at the left wall it stops at 10 and the
                     // pusher is held 14 px from it.
                     actors[1].x = actors[0].x-14;
                     if(actors[1].x <= 10){
                        actors[1].x = 10;
                        actors[0].x = actors[1].startX+14;
                     }
                     if(actors[1].startX == actors[0].startX) actors[0].x = actors[0].startX;
                  }
                  else if(movingRight[1]){
                     actors[0].x = actors[1].x+14;
                     if(actors[0].x >= GameScreen.screenWidth-10){
                        actors[0].x = GameScreen.screenWidth-10;
                        actors[1].x = actors[0].startX-14;
                     }
                  }
                  else{
                     // p from 0 to 14 means player 1 is within 14 px of the right limit.
                     int p = GameScreen.screenWidth-(actors[1].startX+10);
                     if(p >= 0 && p <= 14){
                        actors[0].x = GameScreen.screenWidth-10;
                        actors[1].x = actors[0].x-14;
                     }
                     else if(actors[1].startX == actors[0].startX) actors[0].x = actors[0].startX;
                     else actors[0].x = actors[1].startX+14;
                  }
               }
               if(actors[1].startX >= actors[0].startX){
                  //limit the step of both players
                  if(actors[0].x >= actors[1].x){
                     int lp;
                     if( (lp=actors[0].x-actors[0].startX) > 5) actors[0].x = actors[0].startX+5;
                     else if(lp < -5) actors[0].x = actors[0].startX-5;
                     if( (lp=actors[1].x-actors[1].startX) > 7) actors[1].x = actors[1].startX+7;
                     else if(lp < -7) actors[1].x = actors[1].startX-7;
                  }
                  if(movingLeft[1] && movingRight[0]){
                     if(actors[0].x+14 >= actors[1].x){
                        final int n = (actors[0].startX+actors[1].startX)/2;
                        if(actors[0].startX > actors[1].startX){
                            actors[0].x = n+10;
                            actors[1].x = n-10;
                        }
                        else{
                            actors[0].x = n-10;
                            actors[1].x = n+10;
                        }
                     }
                  }
                  else if(movingLeft[1]){
                     actors[0].x = actors[1].x-14;
                     if(actors[0].x <= 10){
                        actors[0].x = 10;
                        actors[1].x = actors[0].startX+14;
                     }
                  }
                  else if(movingRight[0]){
                     actors[1].x = actors[0].x+14;
                     if(actors[1].x >= GameScreen.screenWidth-10){
                        actors[1].x = GameScreen.screenWidth-10;
                        actors[0].x = actors[1].startX-14;
                     }
                  }
                  else{
                     int p  = GameScreen.screenWidth-(actors[1].startX+10);
                     int p2 = GameScreen.screenWidth-(actors[0].x+10);
                     if(p >= 0 && p <= 14 && p2 <= p){
                        actors[0].x = GameScreen.screenWidth-10;
                        actors[1].x = actors[0].x-14;
                     }
                     else if(actors[1].x >= 0 && actors[1].x <= 21){
                        actors[0].x = 10;
                        actors[1].x = actors[0].x+14;
                     }
                     else actors[0].x = actors[1].startX-14;
                  }
               }
            }
            for(int i = 0; i < actorCount;i++){
               if(actors[i].x >= 10
               && actors[i].x <= GameScreen.screenWidth-10
               && actors[i].energy > 0) actors[i].startX = (short)actors[i].x;
               actors[i].startY = (short)actors[i].y;
            }
      }
   }

   private void  spawnObstacles(){

      for(int i = 0; i < 16; i++){
         Keypad.play(Obstacle.sounds[i],false);
         if(i == 3)       Keypad.play(36,false);
         else if(i == 4)  Keypad.play(38,false);
         else if(i == 5){ Keypad.play(2,false);Keypad.play(20,false);}
         else if(i == 10){Keypad.play(12,false);Keypad.play(26,false);}
      }
      //free the obstacles that scrolled out at the top
      for(int i = 0;i < obstacles.length; i++){
         if(obstacles[i].type != -1){
            // A type 1 obstacle that neither player stands on gets animation 10.
            if(obstacles[i].type == 1 && buffer[0] != i && buffer[1] != i){
               obstacles[i].setAnim((byte)10,(byte)0);
            }
            // Obstacles more than 40 px above the top bound are freed; a type 7 also gets its
            // timers and flag reset.
            if(obstacles[i].scrollPos < scrollY + Keypad.bounds[2]-40){
               if(obstacles[i].type == 7){
                  Keypad.tone(17);
                  obstacles[i].timer = 0;
                  obstacles[i].timer2 = 0;
                  obstacles[i].flag = false;
               }
               obstacles[i].type = -1;
               obstacles[i].state = 0;
            }
         }
      }

      //fill the area below the screen with new cells
      if(scrollY % 50 <= phase){
         // Nothing here advances cursorY, so the loop ends only through the calls below.
         while(cursorY < scrollY + GameScreen.screenHeight + 50){
            final int buf_x = findFreeCell();
            buildCell(buf_x, cellIndex++);
            // cellIndex wraps at ten times the cellTable length.
            if(cellIndex >= cellTable.length * 10) cellIndex = 0;
            // After blackout in mode 2, three type 0 platforms at x 30, 88 and 146 are placed 10
            // px above cursorY, once.
            if(blackout && GameScreen.mode == 2){
               obstacles[buf_x].screenX = 30;obstacles[buf_x].scrollPos = (short)(cursorY-10);
               final int buf_x2 = findFreeCell();
               obstacles[buf_x2].screenX = 88;obstacles[buf_x2].scrollPos = (short)(cursorY-10);
               obstacles[buf_x2].type = 0;
               obstacles[buf_x2].state = 0;obstacles[buf_x2].dx = 0;
               final int buf_x3 = findFreeCell();
               obstacles[buf_x3].screenX = 146;obstacles[buf_x3].scrollPos = (short)(cursorY-10);
               obstacles[buf_x3].type = 0;
               obstacles[buf_x3].state = 0;obstacles[buf_x3].dx = 0;
               blackout=false;
            }
         }
      }
   }
}
