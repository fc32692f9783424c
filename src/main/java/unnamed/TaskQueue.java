/*
 * Starts a CommandWorker thread bound to this queue on construction, then sleeps briefly. submit
 * runs a context's batch on the calling thread when it has no thread; otherwise it stores the
 * context in current and notifies its thread.
 */
package unnamed;

public final class TaskQueue{
	public TransferContext current  = null;
	public boolean         running = false;
	public Thread          worker  = null;
	public TaskQueue(){
		current  = null;
		running  = false;
		worker   = null;
		current  = null;
		worker   = new CommandWorker(this);
		worker.start();
	    try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
	}
	public final void submit(TransferContext ctx)throws Exception{
			//without a thread of its own the context is handled right away
			if(ctx.thread ==null){
				ctx.handler.processBatch(ctx);			
			}else{
				synchronized (current.thread) {
					current = ctx;
					current.thread.notify();
				}
			}
	}
}
