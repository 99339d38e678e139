/*
 * Starts a server, builds an EVAClient with session info "EVA", "AB" and a connector set by
 * reflection, and takes today's date from the server clock. liste() builds a table model for a
 * waiting room or a room together with its metadata. ziehen() exports the first row of one model
 * to a private clipboard and imports it into another through WartezimmerTransferHandler, the path
 * a table drag takes. The models write to the server in the background, so warten() polls a
 * condition. Tests write ^WZM entries directly and check the globals afterwards; the head count
 * test uses the next day, so its entries stay apart from the other tests' entries.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.eastside.wartezimmer.Wartezimmer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.Clipboard;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Waiting room and room against the server stand-in: a patient dragged from the waiting room into
 * a room moves there on the server.
 */
class WartezimmerTableModelTest
{

    @TempDir
    static Path data;

    private static EVAServer server;
    private static EVAConnector connector;
    private static EVAClient evaClient;
    /**
     * Taken from the server rather than the local clock, so the day key in tag matches the one the
     * server uses.
     */
    private static Date heute;
    private static String tag;

    @BeforeAll
    static void start() throws Exception
    {
        final int port = freePort();
        server = EVAServer.start(data, port, freePort(), freePort(), null);
        connector = new EVAConnector(Logger.getLogger("test"));
        connector.connect("127.0.0.1:" + port);
        final Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
        constructor.setAccessible(true);
        evaClient = constructor.newInstance(Logger.getLogger("test"), false);
        evaClient.setSessionInfo("EVA", "AB", null, null, null, null);
        final Field evaConnector = EVAClient.class.getDeclaredField("evaConnector");
        evaConnector.setAccessible(true);
        evaConnector.set(evaClient, connector);
        heute = connector.getServerTime();
        tag = new SimpleDateFormat("yyyyMMdd").format(heute);
    }

    @AfterAll
    static void stop()
    {
        if (connector != null)
        {
            connector.disconnect();
        }
        if (server != null)
        {
            server.stop();
        }
    }

    private static WartezimmerTableModel liste(String id, boolean isRaum) throws Exception
    {
        // Each call builds a new model for list id; isRaum chooses between room and waiting room
        // for both the model and its metadata.
        return new WartezimmerTableModel(evaClient, connector, id, new WartezimmerMetadata(evaClient, connector, id, isRaum), heute, isRaum, null);
    }

    /** drags the first row of von and drops it on nach, as the tables do */
    private static boolean ziehen(WartezimmerTableModel von, WartezimmerTableModel nach)
    {
        // The handler exports the table's selected row, so selecting row 0 makes the first entry
        // the one that is moved.
        final JTable tabelle = new JTable(von);
        tabelle.setRowSelectionInterval(0, 0);
        // A private clipboard keeps the test off the system clipboard, which a headless run cannot
        // use.
        final Clipboard clipboard = new Clipboard("Wartezimmer");
        new WartezimmerTransferHandler(von, Logger.getLogger("test")).exportToClipboard(tabelle, clipboard, TransferHandler.MOVE);
        // A second handler bound to the target model performs the drop; its boolean result tells
        // whether the drop was accepted.
        return new WartezimmerTransferHandler(nach, Logger.getLogger("test")).importData(new TransferHandler.TransferSupport(new JTable(nach), clipboard.getContents(null)));
    }

    private static void warten(BooleanSupplier bedingung) throws InterruptedException
    {
        // Up to 100 checks, 100 ms apart, about ten seconds; the assert after the loop checks
        // again so that a timeout fails with an assertion.
        for (int i = 0; i < 100 && !bedingung.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(bedingung.getAsBoolean());
    }

    @Test
    void patientMovesFromTheWaitingRoomIntoARoom() throws Exception
    {
        // Patient 1's entry has the later time key 36000 but a 1 in its second ^-piece, and it is
        // expected at row 0 ahead of patient 3 at 30000; its first piece 41 is the key its
        // protocol is checked under later.
        connector.executeCommand("EVA", "S ^WZM(\"WZ\",1," + tag + ",30000,3)=\"40^0^Blutdruck^^^XY\",^WZM(\"WZ\",1," + tag + ",36000,1)=\"41^1^Kontrolle^^TP1^XY^M1\"");
        final WartezimmerTableModel wartezimmer = liste("1", false);
        final WartezimmerTableModel raum = liste("1", true);
        // the prioritised patient stands first, though he came later
        assertEquals(2, wartezimmer.getRowCount());
        assertEquals("Mustermann, Max", wartezimmer.getValueAt(0, wartezimmer.getSpaltenNummer(WartezimmerTableModel.Spalten.Patientenname)));
        // A waiting room model has no AusWartezimmer column, so getSpaltenNummer returns -1.
        assertEquals(-1, wartezimmer.getSpaltenNummer(WartezimmerTableModel.Spalten.AusWartezimmer));

        assertTrue(ziehen(wartezimmer, raum));
        // The moved row is first marked transient; warten then waits for a single row that is not
        // transient, the state after the server write.
        assertTrue(raum.getEintrag(0).isTransient());
        warten(() -> raum.getRowCount() == 1 && !raum.getEintrag(0).isTransient());

        final WartezimmerEintrag eintrag = raum.getEintrag(0);
        assertEquals(1, eintrag.getPatientID());
        assertEquals("1", eintrag.getAusWartezimmer());
        assertEquals("Kontrolle", eintrag.getAnlass());
        assertTrue(eintrag.isOverride());
        // An anonymous subclass is enough to call getViomediID; M1 is the seventh ^-piece of the
        // waiting room string, so it survived the move.
        assertEquals("M1", new ViomediActioning() { }.getViomediID(connector, Logger.getLogger("test"), "EVA", eintrag));
        assertEquals("0", connector.executeCommand("EVA", "W $D(^WZM(\"WZ\",1," + tag + ",36000,1))"));
        // Protocol 41's first four pieces are expected as WZ, list 1, patient 1 and the AB passed
        // to setSessionInfo in start().
        assertEquals("WZ^1^1^AB", connector.executeCommand("EVA", "W $P(^WZM(\"PROT\",41),\"^\",1,4)"));
        // Reloading the waiting room must leave only patient 3, because the moved entry was killed
        // on the server.
        wartezimmer.read(null);
        warten(() -> wartezimmer.getRowCount() == 1);

        // dropped on its own list it stays
        assertFalse(ziehen(raum, raum));
    }

    @Test
    void aPatientRemovedElsewhereMeanwhileIsNotStoredAgain() throws Exception
    {
        // Both models read the entry, then it is killed on the server before the drag, so the drop
        // works on data that is out of date.
        connector.executeCommand("EVA", "S ^WZM(\"WZ\",2," + tag + ",32000,2)=\"50^0^Labor\"");
        final WartezimmerTableModel wartezimmer = liste("2", false);
        final WartezimmerTableModel raum = liste("2", true);
        connector.executeCommand("EVA", "K ^WZM(\"WZ\",2," + tag + ",32000,2)");

        // The drop is accepted, but the room ends up empty.
        assertTrue(ziehen(wartezimmer, raum));
        warten(() -> raum.getRowCount() == 0);
        // $D of 0 shows that no room node at all was written for list 2.
        assertEquals("0", connector.executeCommand("EVA", "W $D(^WZM(\"RAUM\",2))"));
    }

    /** the head count in the list's title, as the east side shows it when the list is built */
    private static String anzahl(Wartezimmer liste) throws Exception
    {
        // invokeAndWait runs initComponents on the event thread and returns only once the title
        // has been built.
        SwingUtilities.invokeAndWait(liste::initComponents);
        // The count label is the EAST component of the title panel, which is the NORTH component
        // of the list's BorderLayout; a change to either layout breaks these casts.
        final Container titel = (Container) ((BorderLayout) liste.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        final String anzahl = ((JLabel) ((BorderLayout) titel.getLayout()).getLayoutComponent(BorderLayout.EAST)).getText();
        liste.cleanup();
        return anzahl;
    }

    @Test
    void headCountsAreShownOnFirstDisplay() throws Exception
    {
        // tomorrow's lists, apart from the other tests: two patients waiting, one of the two places of room 1 taken
        final Date morgen = new Date(heute.getTime() + 86_400_000L);
        final String t = new SimpleDateFormat("yyyyMMdd").format(morgen);
        connector.executeCommand("EVA", "S ^WZM(\"WZ\",1," + t + ",30000,1)=\"60^0^Kontrolle\",^WZM(\"WZ\",1," + t + ",31000,3)=\"61^0^Impfung\",^WZM(\"RAUM\",1," + t + ",32000,2)=\"62^0^Befund\"");
        // Two waiting room entries give "2"; the room shows taken/places, "1/2", one entry out of
        // the two places room 1 has.
        assertEquals("2", anzahl(new Wartezimmer(evaClient, "EVA", "1", morgen, false, "/test/wartezimmer/", true)));
        assertEquals("1/2", anzahl(new Wartezimmer(evaClient, "EVA", "1", morgen, true, "/test/wartezimmer/", true)));
    }
}
