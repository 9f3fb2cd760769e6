package com.qihoo.safe.remotecontrol;

public interface ResponseTypes {

    class Response2 {
        public boolean succeeded;
        public int retCode;
        public String message;

        /**
         * succeeded is set to true whatever retCode and message are passed in.
         */
        public Response2(int retCode, String message) {
            this.retCode = retCode;
            this.message = message;
            succeeded = true;
        }

        /**
         * Defaults to retCode 0 and the network-error text, not succeeded. AppHolder must already
         * hold a context.
         */
        public Response2() {
            this(0, AppHolder.get().context.getString(R.string.error_response_network));
            succeeded = false;
        }
    }
}
