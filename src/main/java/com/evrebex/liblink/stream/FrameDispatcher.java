/*
 * Delivers one completed unit to the callback on the parser's handler thread. The feeding thread
 * normally waits in dispatchFrame until this raises the frame count and notifies, so the buffer
 * stays unchanged during the callback.
 */
package com.evrebex.liblink.stream;

/// \brief task for dispatching callback
class FrameDispatcher
        implements Runnable {

    final StreamParser parser;
    final StreamParser.FrameCallback callback;

    FrameDispatcher(StreamParser parser, StreamParser.FrameCallback callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        System.arraycopy(parser.buffer, 0, StreamParser.LAST_HEADER, 0, 8);
        callback.onFrame(parser.buffer, 0, parser.bufferLength);
        synchronized (parser) {
            ++parser.frameCount;
            parser.notifyAll();
        }
    }

}
