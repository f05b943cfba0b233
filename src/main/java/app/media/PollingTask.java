package app.media;

/**
 * <p>Incrementa el progreso de la copia cada intervalo hasta llegar a 99,
 * terminar la carga o cancelarse la tarea.</p>
 */
public class PollingTask implements Runnable {

    public final VideoCopyTask owner;
    public final int intervalMs;

    public PollingTask(VideoCopyTask owner, int intervalMs) {
        this.owner = owner;
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        do {
            owner.progress++;
            // progress is incremented before the check, so 99 is never reported; starting from 0,
            // the last onProgress call gets 98.
            if(owner.progress == 99 || !owner.loading || owner.host.cancelled)
                break;
            else owner.host.onProgress(owner.progress);
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while(true);
    }
}
