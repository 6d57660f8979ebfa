/*
 * End-to-end tests start the program on a background thread and wait for port 9001 to listen. They
 * then talk to it through a WebSocket at /html and through plain HTTP. A local server on port 9002
 * serves an image after a delay, so a printed page has to include an image that loads slowly. The
 * tests run in name order because the tray test ends the program.
 */
import java.awt.SystemTray
import java.io.File
import java.net.{ HttpURLConnection, InetSocketAddress, Socket, URI, URL }
import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import java.net.http.{ HttpClient, WebSocket }
import java.nio.ByteBuffer
import scala.concurrent.{ Await, Promise }
import scala.concurrent.duration._
import net.liftweb.json.DefaultFormats
import net.liftweb.json.Serialization.write
import org.junit.{ BeforeClass, FixMethodOrder, Test }
import org.junit.Assert._
import org.junit.runners.MethodSorters
import scalafx.application.Platform

object WSPrintTest {
  implicit val formats = DefaultFormats

  /**
   * True when a TCP connection to port 9001 succeeds, and the socket is closed at once.
   */
  def listening = util.Try(new Socket("localhost", 9001).close()).isSuccess

  /**
   * Polls every 200 ms and fails with the given message once 30 seconds have passed.
   */
  def waitFor(what: String)(done: => Boolean): Unit = {
    val deadline = 30.seconds.fromNow
    while (!done) { assertTrue(what, deadline.hasTimeLeft); Thread.sleep(200) }
  }

  // CUPS's logo, a second late
  val slowImage = HttpServer.create(new InetSocketAddress("localhost", 9002), 0)
  slowImage.createContext("/", new HttpHandler { def handle(x: HttpExchange) = {
    // Copies the image from localhost port 631 after a one-second delay. A length of 0 makes the
    // response body chunked, so its size need not be known up front.
    Thread.sleep(1000); x.sendResponseHeaders(200, 0); new URL("http://localhost:631/images/cups.png").openStream.transferTo(x.getResponseBody); x.close()
  }})

  @BeforeClass def startProgram(): Unit = {
    slowImage.start()
    new Thread(new Runnable { def run() = WSPrint.main(Array()) }).start()
    waitFor("port 9001 never listened")(listening)
  }
}

// The tray test, last by name, ends the program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WSPrintTest {
  import WSPrintTest._

  /**
   * Opens a new WebSocket for each call, runs frame on it and returns the first text reply,
   * waiting at most 10 seconds.
   */
  def send(frame: WebSocket => Any): String = {
    val reply = Promise[String]()
    val ws = HttpClient.newHttpClient.newWebSocketBuilder.buildAsync(URI.create("ws://localhost:9001/html"),
      new WebSocket.Listener {
        override def onText(ws: WebSocket, txt: CharSequence, last: Boolean) = { reply.success(txt.toString); null }
      }).join
    Thread.sleep(300) // akka-http 2.0.4 may drop a frame sent at once
    frame(ws)
    Await.result(reply.future, 10.seconds)
  }
  /**
   * Builds request JSON such as {"action":"print","params":"..."}. Because params is a string, the
   * print map arrives as encoded JSON text inside it.
   */
  def action(action: String, params: String) = send(_.sendText(write(Map("action" -> action, "params" -> params)), true))
  def reply(status: String, message: String) = write(Map("status" -> status, "message" -> message))

  @Test def errorReplies(): Unit = {
    assertEquals(reply("ER", "Undefined JSON action"), action("nothing", ""))
    assertEquals(reply("ER", "Error parsing JSON"), send(_.sendText("not json", true)))
    assertEquals(reply("ER", "Not supported message type: Binary"), send(_.sendBinary(ByteBuffer.allocate(1), true)))
  }

  @Test def plainHttpGetIsRefused(): Unit =
    assertEquals(400, new URL("http://localhost:9001/html").openConnection.asInstanceOf[HttpURLConnection].getResponseCode)

  @Test def listsAndPrintsToPdf(): Unit = {
    assertEquals(reply("OK=getPrinters", """["PDF"]"""), action("getPrinters", ""))
    // Lists the files in the PDF folder under the home directory, or gives an empty set when that
    // folder is missing.
    def pdfs = Option(new File(sys.props("user.home"), "PDF").listFiles).toSet.flatten
    val before = pdfs
    assertEquals(reply("OK=print", "Using printer: PDF"), action("print", write(Map("printer" -> "PDF", "html" -> "<img src=http://localhost:9002>"))))
    // Only files created after the print request count, and each one is searched, read as latin1,
    // for a PDF image object.
    waitFor("no PDF with the image")((pdfs -- before).exists(io.Source.fromFile(_, "latin1").mkString contains "/Subtype/Image"))
  }

  @Test def trayShowsWindowAndExits(): Unit = {
    val stage = WSPrint.stage
    val icon = SystemTray.getSystemTray.getTrayIcons.head
    // Calls the menu item's listeners directly, as a click would, passing a null event.
    def fire(item: Int) = icon.getPopupMenu.getItem(item).getActionListeners.foreach(_.actionPerformed(null))
    Platform.runLater(stage.hide())
    waitFor("window still shown")(!stage.showing.value)
    fire(0) // Show
    waitFor("Show did not show the window")(stage.showing.value)
    fire(1) // Exit
    // A closed port shows that Exit stopped the server.
    waitFor("port 9001 still answers")(!listening)
  }
}
