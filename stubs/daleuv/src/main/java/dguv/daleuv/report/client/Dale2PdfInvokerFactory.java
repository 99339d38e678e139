// Stand-in for the DGUV DALE-UV renderer's factory (plain stand-in, see Dale2PdfInvoker).
package dguv.daleuv.report.client;

public class Dale2PdfInvokerFactory {
    public static Dale2PdfInvoker createDale2PdfInvoker() {
        return new Dale2PdfInvoker();
    }
}
