/*
 * Wraps an upstream response that is produced on an executor thread, so that a client connection
 * can be kept open with server-sent-event heartbeats until that response is ready. The constructor
 * submits the supplier at once, and send waits up to the first heartbeat delay. It then answers
 * 503 on cancellation, a chunked heartbeat stream if the upstream is still pending, 500 on
 * failure, or otherwise the upstream itself. SSE upstream bodies are copied by the executor task
 * into a small queue and relayed by DeferredBody, which only interrupts or ends the stream at
 * event boundaries. CheckedOutput watches the written bytes to judge whether delivery was
 * complete, and finish reports that outcome once to the upstream's write-completion hook and
 * releases the upstream.
 */
package fi.iki.elonen;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class AllInHeldResponse extends NanoHTTPD.Response {
	/**
	 * This exact array instance is compared by identity in DeferredBody to tell heartbeats from
	 * relayed data, so it must not be replaced by an equal copy.
	 */
	private static final byte[] HEARTBEAT = bytes(": heartbeat\n\n");
	private final Object lock = new Object();
	private final AtomicBoolean sourceClosed = new AtomicBoolean();
	private final Map<String, String> extraHeaders = new LinkedHashMap<String, String>();
	/**
	 * Lets cancel run at most once even though close and finish can both reach cancelWork.
	 */
	private final AtomicBoolean cancelOnce = new AtomicBoolean();
	/**
	 * Holds at most eight copied reads of up to 8192 bytes each, so a slow client backs up the
	 * pump instead of buffering the whole upstream body.
	 */
	private final ArrayBlockingQueue<byte[]> chunks = new ArrayBlockingQueue<byte[]>(8);
	private final ExecutorService executor;
	private final long firstMs, intervalMs;
	private final Runnable cancel;
	/**
	 * Future of the supplier-and-pump task; cancelling it interrupts a running supplier or pump.
	 */
	private final Future<?> task;
	private final BooleanSupplier cancelled; private final String protocol;
	private final Runnable businessWrite;
	/**
	 * These flags are volatile because they are polled in wait and read loops that can run on
	 * another thread than the one setting them.
	 */
	private volatile boolean closed, signalled, pumpDone, readFailed; private boolean ready; private Throwable error; private NanoHTTPD.Response upstream; private volatile Throwable pumpFailure;
	// ready/error/upstream are written under lock.
	private boolean sending, keepAlive, pumpDecision, pumpEnabled; private NanoHTTPD.Method method; private volatile InputStream body; private AllInTrackedResponse.WriteCompletion completion; private boolean completed;
	/**
	 * Set by a read that produced relayed bytes and cleared by CheckedOutput when that same array
	 * is written, which then runs businessWrite once for that write.
	 */
	private boolean businessPending; private byte[] businessBuffer;

	/**
	 * Protocol must be exactly chat, anthropic or responses, since lateError formats its event by
	 * it; a zero first delay is allowed, but the interval must be positive because it drives
	 * polling and heartbeats.
	 */
	public AllInHeldResponse(Callable<NanoHTTPD.Response> supplier, ExecutorService executor, long firstHeartbeatMillis, long heartbeatIntervalMillis, Runnable cancel, BooleanSupplier cancelled, String protocol, Runnable onBusinessWrite) {
		super(NanoHTTPD.Response.Status.OK, "text/event-stream", null, 0); if(supplier==null||executor==null||cancel==null||cancelled==null||onBusinessWrite==null)throw new NullPointerException(); if(firstHeartbeatMillis<0||heartbeatIntervalMillis<=0)throw new IllegalArgumentException("heartbeat interval"); if(!"chat".equals(protocol)&&!"anthropic".equals(protocol)&&!"responses".equals(protocol))throw new IllegalArgumentException("protocol"); this.executor=executor; firstMs=firstHeartbeatMillis; intervalMs=heartbeatIntervalMillis; this.cancel=cancel; this.cancelled=cancelled; this.protocol=protocol; businessWrite=onBusinessWrite; task=executor.submit(()->{
			// Any exception from the supplier, including a null result, becomes error, so send can
			// answer 500 instead of failing.
			NanoHTTPD.Response r=null; Throwable th=null; try{ r=supplier.call(); if(r==null)throw new IOException("null response"); }catch(Throwable t){th=t;}
			// The closed check and the publication share the lock with close, so a response
			// produced after close is disposed here and one published before close is released
			// later by finish.
			boolean abandoned; synchronized(lock){abandoned=closed; if(!abandoned){upstream=r; error=th; ready=true; lock.notifyAll();}} if(abandoned){if(r!=null)disposeUnsent(r);return;}
			// The pump blocks until selectPump is called and reads only when SSE relaying was
			// chosen, using the body captured by startBody. Each read is copied because the buffer
			// is reused, and offer retries every 100 ms so that closing stops a pump stuck on a
			// full queue. End of stream, failure and interruption all set pumpDone, with any cause
			// kept in pumpFailure.
			if(r==null)return; try{boolean enabled;synchronized(lock){while(!pumpDecision&&!closed)lock.wait(); enabled=pumpEnabled; if(!enabled||closed)return;}InputStream in=body;byte[] b=new byte[8192];int n;while(!closed&&(n=in.read(b))!=-1){if(n==0)continue;byte[] copy=Arrays.copyOf(b,n);while(!closed&&!chunks.offer(copy,100,TimeUnit.MILLISECONDS));}}catch(Throwable t){pumpFailure=t;}finally{pumpDone=true;}
		}); }

	/**
	 * Reports an unsent tracked body as not written before closing the response; the close runs
	 * even if that callback throws.
	 */
	private static void disposeUnsent(NanoHTTPD.Response r) { InputStream s=r.getData(); try{if(s instanceof AllInTrackedResponse.WriteCompletion)((AllInTrackedResponse.WriteCompletion)s).onWriteComplete(false);}finally{try{r.close();}catch(IOException ignored){}} }
	/**
	 * The cancel hook runs at most once and its runtime exceptions are swallowed, while the task
	 * is cancelled on every call.
	 */
	private void cancelWork() { if(cancelOnce.compareAndSet(false,true))try{cancel.run();}catch(RuntimeException ignored){} cancelTask(); }
	/**
	 * Removing the future from a ThreadPoolExecutor queue frees its slot when the task has not
	 * started yet.
	 */
	private void cancelTask(){ task.cancel(true); if(executor instanceof ThreadPoolExecutor&&task instanceof Runnable)((ThreadPoolExecutor)executor).remove((Runnable)task); }
	/**
	 * Unlike close, this does not mark the response closed. A stream in progress sees signalled
	 * and ends at the next event boundary with a protocol error event, and a waiting send answers
	 * 503.
	 */
	public void signalCancellation(){signalled=true;cancelTask();synchronized(lock){lock.notifyAll();}}
	/**
	 * Headers are also recorded here because send may reply with a different Response object and
	 * copies them onto it.
	 */
	@Override public void addHeader(String name, String value) { synchronized(lock){extraHeaders.put(name,value);} super.addHeader(name,value); }
	private boolean stopped(){return closed||signalled||cancelled.getAsBoolean();}
	/**
	 * Waits in slices of at most 100 ms because cancelled is polled, not signalled through the
	 * lock; await(250) rechecks after about 100, 200 and 250 ms. The result says whether the
	 * upstream was published, which can be true even when waiting stopped early.
	 */
	private boolean await(long ms)throws InterruptedException{long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(ms); synchronized(lock){while(!ready&&!stopped()){long left=deadline-System.nanoTime(); if(left<=0)break; TimeUnit.NANOSECONDS.timedWait(lock,Math.min(left,TimeUnit.MILLISECONDS.toNanos(100)));} return ready;}}
	private void selectPump(boolean enabled){synchronized(lock){pumpEnabled=enabled; pumpDecision=true; lock.notifyAll();}}
	/**
	 * Relays as SSE only a 2xx text/event-stream response with a body and no Content-Length; a 200
	 * application/json reply is sent as is.
	 */
	private static boolean isSse(NanoHTTPD.Response r) { return r!=null && r.getStatus()!=null && r.getStatus().getRequestStatus()>=200 && r.getStatus().getRequestStatus()<300 && r.getMimeType()!=null && r.getMimeType().toLowerCase(Locale.US).contains("text/event-stream") && r.getHeader("content-length")==null && r.getData()!=null; }
	/**
	 * Tracked bodies get onWriteStart here, and completion is kept so finish can report the
	 * matching onWriteComplete.
	 */
	private void startBody(NanoHTTPD.Response r) { body=r.getData(); if(body instanceof AllInTrackedResponse.WriteCompletion){completion=(AllInTrackedResponse.WriteCompletion)body; completion.onWriteStart();} }
	/**
	 * The compare-and-set lets close and finish both call this while the source is closed at most
	 * once.
	 */
	private void closeSource(){InputStream in=body; if(in!=null&&sourceClosed.compareAndSet(false,true))try{in.close();}catch(IOException ignored){}}
	/**
	 * Runs once: it marks the response closed so the pump and waits stop, cancels the work on
	 * failure, and reports the result to the tracked body. If sending never started a body, it
	 * falls back to the upstream's own data. The upstream response is closed unless its data is
	 * the body that closeSource already closed.
	 */
	private void finish(boolean success){AllInTrackedResponse.WriteCompletion c;NanoHTTPD.Response r;synchronized(lock){if(completed)return; completed=true; closed=true; c=completion; r=upstream; if(c==null&&body==null&&r!=null&&r.getData() instanceof AllInTrackedResponse.WriteCompletion)c=(AllInTrackedResponse.WriteCompletion)r.getData(); lock.notifyAll();} if(!success)cancelWork();try{if(c!=null)c.onWriteComplete(success);}finally{if(body!=null)closeSource();if(r!=null&&r.getData()!=body)try{r.close();}catch(IOException ignored){}else if(r!=null&&body==null)try{r.close();}catch(IOException ignored){}}}
	/**
	 * While send is running, closing the source unblocks a read in progress and send's own finish
	 * reports the result; otherwise nothing else would call finish, so it is called here with
	 * failure.
	 */
	@Override public void close() { boolean sent; synchronized(lock) { if(completed||closed)return; closed=true; sent=sending; NanoHTTPD.Response u=upstream; lock.notifyAll(); } cancelWork(); if(sent&&body!=null)closeSource(); if(!sent)finish(false); }
	/**
	 * Method and keep-alive are remembered so send can apply them to the response it chooses; gzip
	 * is kept off here and on that response so CheckedOutput parses plain framing and lengths.
	 */
	@Override public void setRequestMethod(NanoHTTPD.Method method) { this.method=method; super.setRequestMethod(method); } @Override public void setKeepAlive(boolean useKeepAlive) { keepAlive=useKeepAlive; super.setKeepAlive(useKeepAlive); } @Override public void setGzipEncoding(boolean ignored) { super.setGzipEncoding(false); }
	@Override public void closeConnection(boolean close) { super.closeConnection(close); }

	private static byte[] bytes(String s){return s.getBytes(StandardCharsets.UTF_8);}
	/**
	 * Builds the terminal SSE event sent when the upstream fails or the request is cancelled after
	 * the 200 header has gone out; the responses form carries a fresh id of resp_ followed by 32
	 * hex digits.
	 */
	private byte[] lateError(){if("anthropic".equals(protocol))return bytes("event: error\ndata: {\"type\":\"error\",\"error\":{\"type\":\"api_error\",\"message\":\"Upstream request failed\"}}\n\n");if("responses".equals(protocol))return bytes("event: response.failed\ndata: {\"type\":\"response.failed\",\"response\":{\"id\":\"resp_"+UUID.randomUUID().toString().replace("-","")+"\",\"object\":\"response\",\"status\":\"failed\",\"error\":{\"code\":\"upstream_error\",\"message\":\"Upstream request failed\"}}}\n\n");return bytes("data: {\"error\":{\"message\":\"Upstream request failed\",\"type\":\"api_error\"}}\n\n");}
	@Override protected void send(OutputStream raw) {
		// Only the first call proceeds, and none after close.
		synchronized(lock){if(closed||sending)return; sending=true;}
		boolean success=false;
		// Branches are tried in order, so cancellation wins even when the upstream is ready. A
		// non-SSE or HEAD upstream keeps its own framing, and its body is wrapped so that closing
		// is left to finish. Reads through that wrapper flag business bytes, and read errors mark
		// the send failed.
		try { boolean ready=await(firstMs); if(closed)return; NanoHTTPD.Response chosen; boolean deadline=signalled||cancelled.getAsBoolean(); boolean chunked=false; if(deadline){chosen=NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,"text/plain","Request deadline exceeded"); readFailed=true;}
			else if(!ready){ chunked=true; chosen=NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK,"text/event-stream; charset=utf-8",new DeferredBody(true,false)); chosen.addHeader("Cache-Control","no-cache, no-transform"); chosen.addHeader("X-Accel-Buffering","no"); }
			else if(error!=null||upstream==null){chosen=NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,"text/plain","Upstream request failed"); readFailed=true;}
			else {chosen=upstream; startBody(chosen); if(isSse(chosen)&&method!=NanoHTTPD.Method.HEAD){chosen.setChunkedTransfer(true);chosen.setData(new DeferredBody(false,true)); selectPump(true);}else {selectPump(false); if(body!=null)chosen.setData(new FilterInputStream(body){@Override public void close(){}@Override public int read(byte[]b,int o,int l)throws IOException{try{int n=in.read(b,o,l);if(n>0){businessPending=true;businessBuffer=b;}return n;}catch(IOException e){readFailed=true;throw e;}}});}}
			// Copied under the lock because addHeader may run on another thread.
			synchronized(lock){for(Map.Entry<String,String>h:extraHeaders.entrySet())chosen.addHeader(h.getKey(),h.getValue());}
			chosen.setRequestMethod(method); chosen.setKeepAlive(keepAlive); chosen.closeConnection(isCloseConnection()); chosen.setGzipEncoding(false);
			// A fixed-length reply succeeds only if every declared byte was written:
			// Content-Length 10 with 7 bytes written fails. Chunked, HEAD and lengthless replies
			// skip that check.
			CheckedOutput out=new CheckedOutput(raw,chunked); chosen.send(out); success=!out.failed&&!readFailed&&!stopped()&&(method==NanoHTTPD.Method.HEAD||out.chunked||out.expectedLength<0||out.bodyBytes==out.expectedLength);
		} catch(InterruptedException e){Thread.currentThread().interrupt(); success=false;}finally{finish(success);}
	}

	// SSE body that emits heartbeats while waiting and then relays pumped upstream chunks.
	private final class DeferredBody extends InputStream {
		/**
		 * boundary is true when the relayed bytes so far end an SSE event with a blank line; it
		 * starts true so a heartbeat or an error event may come first.
		 */
		byte[] pending; int pos; boolean attached, terminal; boolean boundary=true, lineEmpty=true, previousCR; private long lastHeartbeatNanos=System.nanoTime();
		DeferredBody(boolean initialHeartbeat, boolean attached) { this.attached=attached; if(initialHeartbeat)pending=HEARTBEAT; }
		/**
		 * For "data: x\r\n\r\n", the first newline ends a line with content and clears boundary,
		 * and the second ends an empty line and sets it; a carriage return following another
		 * carriage return counts as content.
		 */
		private void updateBoundary(byte[] b,int o,int n){for(int i=o;i<o+n;i++){int c=b[i]&255;if(c=='\n'){boundary=lineEmpty;lineEmpty=true;previousCR=false;}else if(c=='\r'){if(previousCR)lineEmpty=false;previousCR=true;boundary=false;}else{lineEmpty=false;previousCR=false;boundary=false;}}}
		@Override public int read()throws IOException{byte[] b=new byte[1]; int n=read(b,0,1); return n<0?-1:b[0]&255;}
		/**
		 * Pending bytes are returned first. Then a terminal event ends the stream, closed fails
		 * it, and cancellation sends lateError at a boundary or fails mid-event. A ready upstream
		 * is attached, and otherwise the queue is polled. Heartbeats go out only between events
		 * and at most once per interval, and a pump that stops mid-event ends the stream with an
		 * exception rather than a clean end.
		 */
		@Override public int read(byte[] b,int o,int l)throws IOException{if(l==0)return 0; while(true){try{if(pending!=null){int n=Math.min(l,pending.length-pos); System.arraycopy(pending,pos,b,o,n);pos+=n; if(pending!=HEARTBEAT&&!terminal){updateBoundary(b,o,n);businessPending=true;businessBuffer=b;} if(pos==pending.length){if(pending==HEARTBEAT)lastHeartbeatNanos=System.nanoTime();pending=null;pos=0;} return n;} if(terminal)return -1; if(closed){readFailed=true;throw new IOException("closed");} if(signalled||cancelled.getAsBoolean()){readFailed=true;if(!boundary)throw new IOException("cancelled in partial SSE event");pending=lateError();terminal=true;continue;} if(!attached){if(!await(intervalMs)){if(!closed&&!signalled&&!cancelled.getAsBoolean())pending=HEARTBEAT;continue;}if(closed||signalled||cancelled.getAsBoolean())continue;if(!isSse(upstream)||error!=null){readFailed=true;pending=lateError();terminal=true;continue;}startBody(upstream);attached=true;selectPump(true);} byte[] next=chunks.poll(Math.min(intervalMs,100),TimeUnit.MILLISECONDS); if(next!=null)pending=next; else if(pumpDone&&chunks.isEmpty()){if(pumpFailure!=null){readFailed=true;if(!boundary)throw new IOException("upstream failed in partial SSE event",pumpFailure);pending=lateError();terminal=true;}else if(!boundary){readFailed=true;throw new IOException("upstream ended in partial SSE event");}else return -1;} else {long now=System.nanoTime();if(boundary&&now-lastHeartbeatNanos>=TimeUnit.MILLISECONDS.toNanos(intervalMs)){lastHeartbeatNanos=now;pending=HEARTBEAT;}}}catch(InterruptedException e){Thread.currentThread().interrupt();readFailed=true;throw new IOException(e);}}}
		/**
		 * Closing does nothing here; the source and upstream are released by finish.
		 */
		@Override public void close(){}
	}

	// Passes output through while parsing headers and chunk framing to detect incomplete or failed writes.
	private final class CheckedOutput extends OutputStream { final OutputStream out; final ByteArrayOutputStream headers=new ByteArrayOutputStream(); boolean chunked, headersDone, failed; int match; long bodyBytes, expectedLength=-1, chunkSize, chunkRemaining; int chunkState; CheckedOutput(OutputStream out,boolean chunked){this.out=out;this.chunked=chunked;} @Override public void write(int b)throws IOException{write(new byte[]{(byte)b},0,1);} @Override public void write(byte[]b,int o,int l)throws IOException{
		// Every write is forwarded first and then inspected; any IOException, from the stream or
		// from the checks below, marks the send failed.
		try{out.write(b,o,l);
			// The header end is found by matching CR LF CR LF, keeping at most 64 KiB for parsing,
			// and the lowercased text decides chunked mode and the expected length.
			if(!headersDone){for(int i=o;i<o+l;i++){if(headers.size()<65536)headers.write(b[i]);int c=b[i]&255;match=match==0&&c=='\r'?1:match==1&&c=='\n'?2:match==2&&c=='\r'?3:match==3&&c=='\n'?4:0;if(match==4){headersDone=true;String h=new String(headers.toByteArray(),StandardCharsets.ISO_8859_1).toLowerCase(Locale.US);chunked=h.contains("transfer-encoding: chunked");for(String line:h.split("\r\n"))if(line.startsWith("content-length:"))try{expectedLength=Long.parseLong(line.substring(15).trim());}catch(NumberFormatException ignored){}return;}}return;}
			// Chunk framing is tracked as size digits, CRLF, data, CRLF; "1a\r\n" announces 26
			// data bytes, and the zero chunk skips straight to its final CRLF. Each complete chunk
			// is flushed so events reach the client promptly.
			if(chunked){if(businessPending&&b==businessBuffer){businessPending=false;businessWrite.run();}for(int i=o;i<o+l;i++){int c=b[i]&255;if(chunkState==0){if(c=='\r')chunkState=1;else{int d=Character.digit((char)c,16);if(d<0)throw new IOException("invalid chunk size");chunkSize=(chunkSize<<4)|d;}}else if(chunkState==1){if(c!='\n')throw new IOException("invalid chunk header");chunkRemaining=chunkSize;chunkState=chunkSize==0?3:2;}else if(chunkState==2){ if(--chunkRemaining==0)chunkState=3; }else if(chunkState==3){if(c!='\r')throw new IOException("invalid chunk terminator");chunkState=4;}else {if(c!='\n')throw new IOException("invalid chunk terminator");out.flush();chunkState=0;chunkSize=0;}}}else {bodyBytes+=l;if(businessPending&&b==businessBuffer){businessPending=false;businessWrite.run();}}
		}catch(IOException e){failed=true;throw e;} } @Override public void flush()throws IOException{try{out.flush();}catch(IOException e){failed=true;throw e;}} }
}
