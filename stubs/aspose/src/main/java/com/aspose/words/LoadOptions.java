// Stand-in for Aspose.Words' LoadOptions: only the load format (51 = MHTML, as the caller uses it).
package com.aspose.words;

public class LoadOptions {
    int loadFormat;

    public void setLoadFormat(int loadFormat) {
        this.loadFormat = loadFormat;
    }
}
