// Stand-in for the Vserv ad network's VservManager: shows no ad and uses no network.
// showAtEnd ends the MIDlet it was handed, as the ad network does after its end ad.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
   private MIDlet midlet;

   public VservManager(MIDlet midlet, Hashtable config) {
      this.midlet = midlet;
   }

   public void showAtEnd() {
      this.midlet.notifyDestroyed();
   }
}
