/*
 * Drives the whole MIDlet screen as a small state machine over an int state, where 16 is play, 32
 * the menu, 128 a loading pause and any value with bit 0x40 set a brand, message, credits or
 * first-run prompt screen. A background thread from run repeatedly sets painted and forces a
 * repaint, and paint draws the current state and clears painted, so one frame is drawn per loop
 * pass. Key and soft-command input are normalised in keyPressed/keyReleased and routed to
 * GameScreen, MenuScreen or this canvas's own prompt logic. setState owns the transitions,
 * creating or releasing the game and menu screens and their music tracks, while
 * requestRepaint/drawLabel flash a centred label before slow transitions.
 */
package main;

import common.MainMIDlet;
import common.MenuScreen;
import common.UiCore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

   public final class GameCanvas extends Canvas implements Runnable, CommandListener  {
      public Display display;
      public final MainMIDlet midlet;
      public MenuScreen scene;
      public GameScreen game;
      private long splashStart;
      private long lastTime;
      /**
       * Milliseconds between two loop passes, measured in run; starts at 1 so the first uses never
       * see zero.
       */
      public int frameDelta = 1;
                  
      private Command [] commands;
      /**
       * repaintPending asks paint to overlay the label from drawLabel; clearBackground says
       * whether that label first blanks the screen.
       */
      public boolean  repaintPending, clearBackground;
      public boolean paused, destroyed;
      /**
       * Handshake with run: the loop sets it true before repainting and paint resets it to false
       * once the state has been drawn.
       */
      private boolean painted;
      /**
       * Progress through the in-game key sequence 4, 3, 3, 3, 2 that toggles UiCore.cheatEnabled;
       * any other key resets it to 0.
       */
      private int cheatStep;
      public int leftSoftKey, rightSoftKey;
      private Image logo;
      /**
       * selection counts prompt-screen key presses; scrollOffset is twice the pixel offset of the
       * scrolling message, and -1 marks a finished scroll.
       */
      private int selection, scrollOffset;
      public int state;
      public int topBandHeight;
      public int bottomBandHeight;
      public int bandHeight;
      private int menuIndex = 0;
      /**
       * Last normalised action key; drawState reads it to speed up scrolling and to detect FIRE on
       * the first-run prompt.
       */
      private int lastKey;
      private String message;
      /**
       * Whether the message or credits text advances by itself; toggled by the -50 key on those
       * screens.
       */
      private boolean scrolling;
      Thread thread = null;
      /**
       * Credits body for state 66, rebuilt on each construction so it carries the current
       * UiCore.version.
       */
      private static String creditsText;
      	
      	
      public GameCanvas( MainMIDlet midlet )
      {
         this.midlet = midlet;

         creditsText = 	"Great Legends:\n"
            + "Robin Hood\n"
            + "v"+ UiCore.version + "\n"
            + "contact@studio.example\n"
            + "studio.example\n\n"
            + "\n\n"
            + "PRODUCER \n"
            + "Pablo Ruiz\n\n"
            + "LEAD PROGRAMMER \n"
            + "Lucas Romero\n\n"
            + "PROGRAMMING \n"
            + "Diego Alvarez\n"
            + "Pablo Ruiz\n\n"
            + "LEAD DESIGNER \n"
            + "Tomas Herrera\n\n"
            + "ART DIRECTOR \n"
            + "Julian Castro\n\n"
            + "ART \n"
            + "Bruno Medina\n\n"
            + "PORTING \n"
            + "Santiago Vega\n\n"
            + "COMPOSER \n"
            + "Martin Sosa\n\n"
            + "EXECUTIVE\n"
            + "PRODUCER \n"
            + "Felipe Rojas\n\n";

         // A missing, unparsable or negative MIDlet-DefaultLang property all fall back to language
         // 0.
         try {
            if (midlet.getAppProperty("MIDlet-DefaultLang") != null)
               UiCore.defaultLanguage = Integer.parseInt (midlet.getAppProperty("MIDlet-DefaultLang"));
            else{ 
               UiCore.defaultLanguage = 0;
            }
            
            if (UiCore.defaultLanguage < 0){ 
               UiCore.defaultLanguage = 0;
            }
            
         } catch (Exception e) {UiCore.defaultLanguage = 0;}

         UiCore.initScreen ( this);

         topBandHeight = 15;
         bottomBandHeight = 13;
         bandHeight = topBandHeight + bottomBandHeight;
         // Slot 0 holds the left command and slot 1 the right; commandAction depends on this
         // order.
         commands = new Command[ 2 ];

         this.setCommandListener(this);
         {
	         setLeftCommand ( UiCore.getString(46));
	         setRightCommand( UiCore.getString(45));
         }
          
          	   // The first run starts at the two-option prompt (state 70); later runs go straight
          	   // to the brand logo (state 64).
          	   if (UiCore.firstRun)
               {
                  menuIndex = 0;
                  setState( 70 );
               }         
               else
               {
                  setState( 64 );
               }
      }

      /**
       * Releases audio and saves settings before destroyed is set, which also ends the loop in run
       * on its next check.
       */
      public final void quit()
      {
         UiCore.unloadAllTracks();
         UiCore.saveSettings(false);
         destroyed = true;
         midlet.destroyApp(false);
      }
      
      /**
       * Only the first call creates the command; later calls keep the existing command and ignore
       * the new label.
       */
      public final void setLeftCommand( String label )
      {
         if( commands[ 0 ] == null ) {
            commands[ 0 ] = new Command( label, Command.SCREEN, 0 );
            this.addCommand( commands[ 0 ] );
         }
      }

      public final void setRightCommand( String label )
      {
         if( commands[ 1 ] == null ) {
            commands[ 1 ] = new Command( label, Command.SCREEN, 1 );
            this.addCommand( commands[ 1 ] );
         }
      }
      
      /**
       * Turns a soft command back into a key code: the left command's label gives -50, any other
       * command gives -51, so both feed the same keyPressed path as hardware soft keys.
       */
      public final void commandAction(Command command, Displayable d)
      {
          if( commands[ 0 ] != null ) {
             if( command.getLabel() == commands[ 0 ].getLabel() )
                      this.keyPressed( -50 );
             else
                      this.keyPressed( -51 );
          }
          else if( commands[ 1 ] != null )
                      this.keyPressed( -51 );
      }
      
	  /**
	   * Clearing painted lets the loop draw a fresh frame at once, and resetting lastTime keeps
	   * the time spent hidden out of the next frameDelta.
	   */
	  protected final void showNotify()
      {
          try {
             paused = false;   

             if (thread == null) {
                thread = new Thread(this);                     
                thread.start(); 
             }

             lastTime = System.currentTimeMillis();
             
             // Only the menu (32) and the message screens (65, 66) restart looping track 1 on
             // return.
             if ( UiCore.soundEnabled ) 
                  if (state == 32 ||
                     state == 65 ||
                     state == 66 )
                     UiCore.playTrack( 1, true);
             
            painted = false;
         }           
         catch (Exception  e) {e.printStackTrace ();}
      }
      
      /**
       * pauseGame sets paused before calling back here, so this second call skips pauseGame and
       * only clears the game's input flags, avoiding endless recursion.
       */
      protected final void hideNotify()
      {
         if( !paused )
             pauseGame();
         	GameScreen.inputFlags = 0;
      }
      
      public final void pauseGame()
      {
          paused = true;

         // A running game (GameScreen.state 0) is switched to state 1 so it resumes paused rather
         // than running on.
         if( game !=  null )
              if (GameScreen.state == 0)
                 game.setState ((byte) 1);
                 
         UiCore.stopAllTracks ();
          hideNotify();
      }
      
      public final void run( )
      {
         try {
            // Each pass measures frameDelta, requests one frame if the previous one was drawn,
            // then sleeps so a pass takes about 50 ms.
            while( !destroyed )
            {
               frameDelta = ( int )(System.currentTimeMillis() - lastTime);
               lastTime = System.currentTimeMillis();
    
               if( !painted ) {
                  // Only the running game gets the frame time, clamped to 1..150 ms so a long
                  // stall cannot make the game jump far ahead.
                  if( !paused && state == 16 && game != null ){
                        if (frameDelta > 150) frameDelta = 150;
                        if (frameDelta < 1) frameDelta = 1;
                        game.setFrameTime( frameDelta );
                     }   

                  UiCore.resumePending ();
                  painted = true;
                  repaint( );
                  // serviceRepaints blocks until paint has run, so painted is reset before the
                  // next pass.
                  serviceRepaints( );
               }
               
               Thread.yield();

               try {
                  // Sleeps the remainder of a 50 ms budget but never less than 5 ms: frameDelta 20
                  // gives 30 ms, while frameDelta 47 gives 3, which is not above 5, so it sleeps
                  // 5.
                  if( 50 - frameDelta > 5 )
             		   Thread.sleep (50 - frameDelta);
                  else
                     Thread.sleep (5);
               }
               catch( InterruptedException exception ){ }
            }
         }
         catch (Exception  e) { e.printStackTrace();}
      }

      public final void paint( Graphics g )
      {
         // While paused nothing is drawn, not even a pending label.
         if (paused) return;
         
         try {

            Image   staticImg = null;
            // Draws only when run has requested a frame; system-triggered repaints in between just
            // add the label if one is pending.
            if (painted) {
               if (state == 128) { // loading screen before play
 
                          UiCore.fillScreen( g,0x284E8C );
                          UiCore.drawBorder (g);
                          UiCore.drawText( g, UiCore.getString( 38 ), UiCore.midX, UiCore.midY,  Graphics.HCENTER );
                          
                          // setState(128) stamped splashStart, so the loading screen stays about
                          // one second before play begins.
                          if (System.currentTimeMillis() - splashStart > 1000)
                             setState ( 16);
                          
               } else if( state == 16 ) {
                   game.render( g );
               } else if (state == 32 ) {
                   scene.paint(g);                   
               } else if ((state & 0x40) != 0) { // brand, message and prompt screens
                  drawState (g);
               }
               painted = false;
            }

            // The label is drawn after the state so it sits on top of the frame.
            if (repaintPending)
                       drawLabel (g);
         }
         catch (Exception  e) {e.printStackTrace (); }        
      }

      public final void drawLabel( Graphics g )
      {
         // Cleared first so a later requestRepaint can request a label again.
         repaintPending = false;
         
         if (clearBackground)
               UiCore.fillScreen( g, 0 );
              
         /* Full-screen clip */
         g.setClip( 0, 0, UiCore.screenWidth, UiCore.screenHeight );
         g.setFont (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
 	      
         // The four black copies offset by one pixel in each direction form an outline, and the
         // white copy drawn last fills it.
         g.setColor( 0x000000);
	      g.drawString (UiCore.getString( 38), UiCore.centerX, UiCore.centerY-5-1, Graphics.TOP | Graphics.HCENTER );
         g.drawString (UiCore.getString( 38), UiCore.centerX, UiCore.centerY-5+1, Graphics.TOP | Graphics.HCENTER );
         g.drawString (UiCore.getString( 38), UiCore.centerX-1, UiCore.centerY-5, Graphics.TOP | Graphics.HCENTER );
         g.drawString (UiCore.getString( 38), UiCore.centerX+1, UiCore.centerY-5, Graphics.TOP | Graphics.HCENTER );
         
         g.setColor( 0xffffff);
	      g.drawString (UiCore.getString( 38), UiCore.centerX, UiCore.centerY-5, Graphics.TOP | Graphics.HCENTER );
           		
      }

      /**
       * @param clearScreen clear the screen before drawing the label; always set in states 68 and 16
       */
      public final void requestRepaint( boolean clearScreen )
      {
         // A request made while one is still pending is dropped, including its clearScreen value.
         if( !repaintPending ) {
            repaintPending = true;
 
            if (state == 68 ||
                state == 16 )  clearScreen = true;
            
            this.clearBackground = clearScreen;
            // repaint plus serviceRepaints draws the label synchronously, so it is visible before
            // the caller goes on to slow work such as building the game screen.
            this.repaint( );
            this.serviceRepaints( );
         }
      }
      
      public final void setState( int newState )
      {
         // Leaving the brand logo (64) or the loading screen (128) shows no label; every other
         // transition flashes one first.
         if( state != 64 && state != 128 )
               requestRepaint(false);
 
         if( newState == 16 ) // play
         {
            UiCore.stopTrack ( 1);
            
            if( scene != null )
            {
               scene.release ();
               scene = null;
            }
            // The old game reference is dropped and gc run before allocating, so the old and new
            // game screens need not be held in memory together.
            game = null; System.gc(); game = new GameScreen ( this);
             
            game.setState( ( byte )10 );
         } 
         else if (newState == 32) // menu
         {
            UiCore.unloadTrack ( 0);
            
            // The game screen is discarded on the way to the menu; a later play state builds a new
            // one.
            game = null; System.gc();
            
         	if (scene == null)
         		scene = new MenuScreen( this );
         	else 
         		scene.init();
                  
         	// Menu music is started only if track 1 is not already playing, so returning from
         	// message screens does not restart it.
         	if (!UiCore.isTrackPlaying (1) && UiCore.soundEnabled ) {
         	   UiCore.loadTrack ( 1, 0, 0);
         	   UiCore.playTrack ( 1, true);
         	}
         	   
            leftSoftKey = 5;
            rightSoftKey = 4;     
         }

         else if ( newState == 67 || newState == 68 ) {
            // States 67 and 68 are never stored: they fall through to the menu, and the return
            // skips the common bookkeeping already done by the inner call.
            setState( 32 );
            return;
         }

         else if (newState == 128)
            splashStart = System.currentTimeMillis();

         else if( ( newState & 0x40 ) != 0 )
         {
            if( newState == 64 ) // brand logo
            {
               repaintPending = false;
               // Track 0 is the one-shot logo tune; it is unloaded again when the menu is entered.
               if( UiCore.soundEnabled) {
            	      UiCore.loadTrack( 0, 0, 0 );
                      UiCore.playTrack( 0, false );
                   }
            }
            else 
            {
               // State 70, the first-run prompt, needs no message text or menu scene, so only the
               // selection reset below applies to it.
               if( newState != 70 ) { // message or credits screen
                  if( scene == null )
                      	scene = new MenuScreen( this );

                  // 65 shows string 101 and 66 the credits; any other bit-0x40 state gets no
                  // message and draws nothing in the text area.
                  message = newState == 65 ? UiCore.getString( 101 ) :
                            newState == 66 ? creditsText : null;
                  leftSoftKey = 3;
                  rightSoftKey = 4;                    
                  scrollOffset = 0;
                  scrolling = true;
               }
               selection = 0;
               scrollOffset = 0;
            }
         }
         // Resetting lastTime keeps the time spent in this transition out of the next frameDelta.
         lastTime = System.currentTimeMillis();
         this.state = newState;
         lastKey = 0;
         this.painted = false;
      }

      public final void drawState( Graphics g )
      {
         if( state == 64 )
         {
            UiCore.fillScreen( g, 0 );
            // The logo loads on its first frame, and that moment starts its four-second timer
            // rather than the setState call.
            if( logo == null) 
            {
            		logo = UiCore.loadImage("LOGO");
                  splashStart = System.currentTimeMillis();
            }
              
            g.drawImage( logo, UiCore.centerX - (logo.getWidth( ) >> 1), UiCore.centerY - (logo.getHeight( ) >> 1), 0 );
         
            if (System.currentTimeMillis() - splashStart > 4000)
            {
                // Dropping the image frees it, since the brand screen is not shown again in this
                // run.
                logo = null; 
                setState( 32 );
            }
            
            return;
         }

         else if( state == 66 || state == 65 )
         {
            UiCore.fillScreen( g,0x284E8C );
            UiCore.drawBorder (g);
            if( message != null && scrollOffset >= 0 )
            {
               // Held FIRE or DOWN adds frameDelta/8 per frame (50 ms gives 6); otherwise
               // (frameDelta/50)>>5 is 0 below 1600 ms, so the step is 1.
               if (scrolling)
               {/* auto scroll, faster while FIRE or DOWN is held */
                  if (lastKey == Canvas.FIRE || lastKey == Canvas.DOWN)
                     scrollOffset += frameDelta >> 3 > 0 ? frameDelta >> 3 : 1;
                  else                  
                     scrollOffset += frameDelta / 50 >> 5 > 0 ? frameDelta / 50 >> 5 : 1;
               }
              
               // The text box starts at screenWidth/16 minus the border and at screenHeight/4, and
               // is screenWidth*7/8 plus two borders wide; on a 208-pixel screen its height is 208
               // - (52 + 28) = 128, keeping the bottom bands clear, and scrollOffset is halved
               // into pixels.
               if( UiCore.drawWrappedClipped( g, message, ( UiCore.screenWidth >> 4 ) - UiCore.borderSize, (UiCore.screenHeight >> 2) + 0, UiCore.screenWidth - ( UiCore.screenWidth >> 3) + ( UiCore.borderSize << 1 ), UiCore.screenHeight - ( (UiCore.screenHeight >> 2) + bandHeight ), scrollOffset >> 1, Graphics.HCENTER ) )
               { /* scroll is finished */  
                  drawLabel( g );
                  
                  scene.init();
                  // The state is assigned directly rather than through setState, so the menu scene
                  // is only re-initialised and the music and soft-key setup of state 32 are
                  // skipped.
                  this.state = ( 32 );
                  // -1 fails the scrollOffset >= 0 test above, so the finished text is not drawn
                  // again.
                  scrollOffset = -1;
               }
            }
   
            markSceneDirty( g, leftSoftKey, rightSoftKey );                  
            return;
         }
         
         else if( state == 70 )
         {
            if( UiCore.firstRun )
            {
               // FIRE here comes from keyPressed, which turns the -50 key into FIRE on this
               // screen.
               if( lastKey == Canvas.FIRE ){
              	    UiCore.firstRun = false;
                   // The first option shows the label and starts a UiCore worker thread, with
                   // firstRun already false; the second turns sound off and goes to the brand
                   // logo.
                   if (menuIndex == 0){
                     requestRepaint( true );
                     drawLabel( g );
                     Thread t = new Thread(new UiCore ( this));
                     t.start();
                   }
                   else{
                     UiCore.soundEnabled = false;
                     setState( 64 );
                   }
                   return;
               }
               UiCore.fillScreen( g, 0 );

               // The selected option is marked by surrounding it with < and >.
               UiCore.drawText( g,  (menuIndex == 0 ? "<" : "" ) +
                       UiCore.getString( 20 ) +
                       (menuIndex == 0 ? ">" : ""), UiCore.midX, UiCore.midY-10, Graphics.HCENTER );

               UiCore.drawText( g,  (menuIndex == 1 ? "<" : "" ) +
                       UiCore.getString( 21 )  +
                       (menuIndex == 1 ? ">" : "" ), UiCore.midX, UiCore.midY+10, Graphics.HCENTER );   
               
               markSceneDirty( g, 5, -1 );
            }
            return;        
         }
         
         // Every other bit-0x40 state draws nothing here and only flags the menu scene.
         markSceneDirty(g, -1, 2);
      }

      /**
       * The shape is shifted up by half a text line plus two pixels and left one pixel; each arm
       * is drawn twice, the fill colour offset by (1, 1) under the outline as a shadow, with the
       * apex at y - h/4 and the ends w/2 to either side at y + h/2.
       */
      public final void drawUpArrow( Graphics g, int x, int y, int w, int h, int outlineColor, int fillColor )
      {               
         y -= UiCore.lineHeight / 2;  
         x--;
         y -= 2;
         
         g.setColor( fillColor );
         g.drawLine( x + 1, y + 1 - h / 4, x + 1 + w / 2, y + 1 + h / 2 );
         g.drawLine( x + 1, y + 1 - h / 4, x + 1 - w / 2, y + 1 + h / 2 );
                     
         g.setColor( outlineColor );
         g.drawLine( x, y - h / 4, x + w / 2, y + h / 2 );
         g.drawLine( x, y - h / 4, x - w / 2, y + h / 2 );      
      }

      /**
       * Mirror of drawUpArrow with the same offsets: the arms start w/2 to either side at y - h/2
       * and meet at the tip at y + h/4.
       */
      public final void drawDownArrow( Graphics g, int x, int y, int w, int h, int outlineColor, int fillColor )
      {
         y -= UiCore.lineHeight / 2;            
         x--;
         y -= 2;       
         g.setColor( fillColor );
         g.drawLine( x + w / 2 + 1, y - h / 2 + 1, x + 1, y + h / 4 + 1);
         g.drawLine( x - w / 2 + 1, y - h / 2 + 1, x + 1, y + h / 4 + 1 );
         g.setColor( outlineColor );
         g.drawLine( x + w / 2, y - h / 2, x, y + h / 4 );
         g.drawLine( x - w / 2, y - h / 2, x, y + h / 4 );
      }

      /**
       * Only marks the menu scene active; the graphics and soft-key arguments are not read here.
       */
      public final void markSceneDirty( Graphics g, int leftSoftKey, int rightSoftKey )
      {
         if (scene != null)
            scene.active = true;
      }

      public final void drawBands( Graphics g )
      {            
         g.setClip( 0, 0, UiCore.screenWidth, UiCore.screenHeight );

   // The two bands fill the bottom bandHeight pixels: on a 208-pixel screen, black covers rows 180
   // to 194 and the red band rows 195 to 207.
   int y = UiCore.screenHeight - bandHeight;
    
   g.setColor( 0x000000 );
   g.fillRect( 0, y, UiCore.screenWidth, topBandHeight );
   y += topBandHeight;

  g.setColor( 0xAD2622 );
         g.fillRect( 0, y, UiCore.screenWidth, bottomBandHeight );
         
      }

      protected final void keyPressed( int keyCode )
      {
         if( paused ) return;
         
         int actionKey = 0;   
         // Soft keys, including -50/-51 sent by commandAction, and keypad digits are mapped to
         // shared action codes; the digits 2, 4, 5, 6 and 8 become UP, LEFT, FIRE, RIGHT and DOWN,
         // and unlisted keys fall back to getGameAction.
         switch( keyCode )
         {
            case -51:
            case -11:
            case -7:
               actionKey = -51;
               break;

            case -50:
            case -6:
               actionKey = -50;
                 break;   

            case Canvas.KEY_POUND:
                 actionKey = Canvas.KEY_POUND;
                 break;

            case Canvas.KEY_STAR:
                 actionKey = Canvas.KEY_STAR;
                 break;

            case Canvas.KEY_NUM0:
                 actionKey = Canvas.KEY_NUM0;
                 break;
                    
            case Canvas.KEY_NUM1:
                 actionKey = Canvas.KEY_NUM1;
                 break;
   
            case Canvas.KEY_NUM2:
                 actionKey = Canvas.UP;
                 break;
   
            case Canvas.KEY_NUM3:
                 actionKey = Canvas.KEY_NUM3;
                 break;
   
            case Canvas.KEY_NUM4:
                 actionKey = Canvas.LEFT;
                 break;
   
            case Canvas.KEY_NUM5:
                 actionKey = Canvas.FIRE;
                 break;
                 
            case Canvas.KEY_NUM6:
                 actionKey = Canvas.RIGHT;
                 break;
   
            case Canvas.KEY_NUM8:
                 actionKey = Canvas.DOWN;
                 break;  

             default:
                  actionKey = getGameAction( keyCode );
            break;               
         }
             
         if( game != null && state == 16) 
         {                  
           // The sequence matches raw key codes rather than mapped actions, and every key,
           // including each step, is still passed to the game below.
           if (cheatStep == 0 && keyCode == Canvas.KEY_NUM4) 
               cheatStep++;
           else if (cheatStep > 0 && cheatStep < 4 && keyCode == Canvas.KEY_NUM3) 
               cheatStep++;
           else if (cheatStep == 4 && keyCode == Canvas.KEY_NUM2) {
                   UiCore.cheatEnabled = !UiCore.cheatEnabled;
                   if (UiCore.cheatEnabled) game.setBannerText("Cheat enabled!");
                   else game.setBannerText("Cheat disabled!");
                   cheatStep = 0;
           } else cheatStep = 0;
           
           game.handleKeyDown( actionKey);
         }
         else if (state == 70) {
            if (actionKey == Canvas.UP)
                 menuIndex--;
            else if (actionKey == Canvas.DOWN)
                 menuIndex++;
            else if (actionKey == -50)
                 actionKey = Canvas.FIRE;
            // Masking with 1 wraps the two-item choice: 0 minus 1 gives 1 and 1 plus 1 gives 0.
            menuIndex &= 1;
            
         }
         else if (scene != null && state == 32)
             scene.handleKey( actionKey );
         
         else if (scene != null && (state & 0x40) != 0) {  // brand and message screens
                    // Only message and credits screens have a scene in these states; -51 pushes
                    // the offset to 4096, which is 2048 pixels after halving.
                    if( actionKey == Canvas.UP )
                        selection = -1;
                    else if( actionKey == Canvas.DOWN )
                        selection++;
                    else if (actionKey == -51)
                         scrollOffset = 4096;                         
                    else if( actionKey == Canvas.FIRE )
                         selection++;
                    else if (actionKey == -50){
                        if (scrolling)
                              scrolling = false;
                        else 
                        {
                              scrolling = true;
                        }
                    lastKey = 0;
                    // The left soft-key code reflects the new scrolling mode, 3 while scrolling
                    // and 0 when stopped.
                    leftSoftKey = scrolling ? 3 : 0;
                    }
         }

         // Stored for every screen, so drawState sees the last key pressed on the current one.
         lastKey = actionKey;
      }

      protected final void keyReleased( int keyCode )
      {
         if (paused) return;
         
         // Releases are mapped the other way round: getGameAction first, and the keypad digits
         // only when it reports no action.
         int gameAction = this.getGameAction( keyCode );
         if( gameAction == 0 )
         {
             switch( keyCode )
             {
             case Canvas.KEY_NUM2:
                 gameAction = Canvas.UP;
                 break;
             case Canvas.KEY_NUM4:
                 gameAction = Canvas.LEFT;
                 break;
             case Canvas.KEY_NUM5:
                 gameAction = Canvas.FIRE;
                 break;
             case Canvas.KEY_NUM6:
                 gameAction = Canvas.RIGHT;
                 break;
             case Canvas.KEY_NUM8:        
                 gameAction = Canvas.DOWN;
                 break;
             default:
                 break;
             }
         }
         
         // Clearing lastKey on any release is what ends the fast scroll in drawState.
         lastKey = 0;
         if (state == 16) {
            GameScreen.handleKeyUp( gameAction);
            return;
         }
         if( ( this.state & 0x40) != 0 && ( gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.FIRE ) )
            selection = 0;
     }

      public final void drawSoftKey( Graphics g, int code, int x, int y )
      {
         // The label is string 41 + code; keys left of centre are right-anchored at x, and others
         // are shifted 16 pixels right and vertically centred, 15 pixels below y.
         UiCore.drawText( g, UiCore.getString( 41 + code ), x + ( x < UiCore.centerX ? 0 : 16 ), y + ( 13) + 2, Graphics.RIGHT | ( x < UiCore.centerX ? 0 : Graphics.VCENTER ) );
      }
}
