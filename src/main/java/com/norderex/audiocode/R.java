package com.norderex.audiocode;

/**
 * Resource identifiers for the AudioCode app.
 */
public final class R {
    
    private R() {
    }
    
    public static final class id {
        private id() {
        }
        
        // Views in the main layout
        public static int clearButton = 0x7f080046;
        public static int inputText = 0x7f080060;
        public static int outputText = 0x7f080071;
        public static int outputTextL = 0x7f080072;
        public static int outputTextR = 0x7f080073;
        public static int playButton = 0x7f080075;
        public static int recordButton = 0x7f080079;
        public static int statusText = 0x7f080095;
        public static int titleText = 0x7f0800ad;
    }
    
    public static final class layout {
        private layout() {
        }
        
        // Main activity layout
        public static int activity_main = 0x7f0b001c;
    }
    
    public static final class string {
        private string() {
        }
        
        // String resources
        public static int app_name = 0x7f0c001c;
    }
}
