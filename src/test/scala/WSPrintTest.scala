import java.awt.SystemTray
import java.io.File
import java.net.{ HttpURLConnection, Socket, URI, URL }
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
import scalafx.print.Printer

object WSPrintTest {
  implicit val formats = DefaultFormats

  def listening = util.Try(new Socket("localhost", 9001).close()).isSuccess

  def waitFor(what: String)(done: => Boolean): Unit = {
    val deadline = 30.seconds.fromNow
    while (!done) { assertTrue(what, deadline.hasTimeLeft); Thread.sleep(200) }
  }

  @BeforeClass def startProgram(): Unit = {
    new Thread(new Runnable { def run() = WSPrint.main(Array()) }).start()
    waitFor("port 9001 never listened")(listening)
  }
}

// The tray test, last by name, ends the program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WSPrintTest {
  import WSPrintTest._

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
  def action(action: String, params: String) = send(_.sendText(write(Map("action" -> action, "params" -> params)), true))
  def reply(status: String, message: String) = write(Map("status" -> status, "message" -> message))

  @Test def errorReplies(): Unit = {
    assertEquals(reply("ER", "Undefined JSON action"), action("nothing", ""))
    assertEquals(reply("ER", "Error parsing JSON"), send(_.sendText("not json", true)))
    assertEquals(reply("ER", "Not supported message type: Binary"), send(_.sendBinary(ByteBuffer.wrap(Array[Byte](1)), true)))
  }

  @Test def getPrintersListsPdf(): Unit =
    assertEquals(reply("OK=getPrinters", """["PDF"]"""), action("getPrinters", ""))

  @Test def plainHttpGetIsRefused(): Unit = {
    val c = new URL("http://localhost:9001/html").openConnection.asInstanceOf[HttpURLConnection]
    assertEquals((400, "ERROR: Invalid websocket request"), (c.getResponseCode, io.Source.fromInputStream(c.getErrorStream).mkString))
  }

  def print(printer: String) = action("print", write(Map("printer" -> printer, "html" -> "<h1>WSPrint test</h1>")))

  @Test def printWritesPdfAndFallsBackToDefault(): Unit = {
    def pdfs = Option(new File(sys.props("user.home"), "PDF").list).toSet.flatten
    val before = pdfs
    assertEquals(reply("OK=print", "Using printer: PDF"), print("PDF"))
    waitFor("no new PDF in ~/PDF")((pdfs -- before).nonEmpty)
    assertEquals(reply("OK=print", "Using printer: " + Printer.defaultPrinter.name), print("no such printer"))
  }

  @Test def trayShowsWindowAndExits(): Unit = {
    val stage = WSPrint.stage
    val icon = SystemTray.getSystemTray.getTrayIcons.head
    assertEquals(stage.title.value, icon.getToolTip)
    def fire(item: Int) = icon.getPopupMenu.getItem(item).getActionListeners.foreach(_.actionPerformed(null))
    Platform.runLater(stage.hide())
    waitFor("window still shown")(!stage.showing.value)
    fire(0) // Show
    waitFor("Show did not show the window")(stage.showing.value)
    fire(1) // Exit
    waitFor("port 9001 still answers")(!listening)
  }
}
