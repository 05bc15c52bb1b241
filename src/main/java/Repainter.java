import javax.microedition.lcdui.Canvas;

// Thread that calls repaint at intervals
public class Repainter implements Runnable {
    Canvas canvas;
    int paused = 0;
    int interval = 1000;
    
    // Constructor
    public Repainter(Canvas s) {
        canvas = s;
    }
    
    // Thread loop
    public void run() {
        while (true) {
            // While paused this spins without sleeping, keeping the CPU busy until paused returns
            // to 0.
            if (paused != 0) continue;
            
            // Sleep for a while
            try { Thread.sleep(300); } catch (Exception e) { break; }
            
            // Request a repaint
            canvas.repaint(0,0,128,128);
        }
    }
}
