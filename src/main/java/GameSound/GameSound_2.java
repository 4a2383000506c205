package GameSound;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameSound_2 {
   public boolean mute;
   private String source = null;

   public GameSound_2() {
      this.mute = false;
   }

   public void toggle() {
      if(this.mute) {
         this.mute = false;
      } else {
         this.mute = true;
      }

   }

   public void Move() {
   }

   public void CanMove() {
      // source must be set before start() reads it.
      this.source = "/CANMOVE.WAV";
      this.start();
   }

   public void CantMove() {
      this.source = "/CANTMOVE.WAV";
      this.start();
   }

   public void Swap() {
      this.source = "/SWAP.WAV";
      this.start();
   }

   private void start() {
      // While muted no player is created.
      if(!this.mute) {
         try {
            // Each call builds a new player from the bundled resource named by source and starts
            // it as WAV audio; the player is not kept, and closes itself at the end of the sound.
            Player player = Manager.createPlayer(this.getClass().getResourceAsStream(this.source), "audio/x-wav");
            player.addPlayerListener(new PlayerListener() {
               public void playerUpdate(Player ended, String event, Object eventData) {
                  if(PlayerListener.END_OF_MEDIA.equals(event)) {
                     ended.close();
                  }
               }
            });
            player.start();
         } catch (MediaException mediaException) {
            System.out.print(mediaException.getMessage());
         } catch (IOException ioException) {
            System.out.print(ioException.getMessage());
         }
      }

   }
}
