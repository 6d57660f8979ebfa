/*
 * Runs a JavaFX window holding a WebView, alongside an Akka HTTP server on localhost:9001. The
 * server upgrades GET /html websocket requests and answers every other request with 400. Each text
 * frame is parsed as a JSON ControlMessage. "getPrinters" returns the printer list. "print" loads
 * the given HTML into the shared WebView on the JavaFX thread and prints it once loading stops.
 * Replies are JSON StatusMessage frames, and the tray exit callback tears down the actor system,
 * tray, stage and JavaFX runtime.
 */
import scala.concurrent.duration._
import scala.concurrent.{ Await }

import akka.actor.{ ActorSystem }
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.ws.{ TextMessage, Message, UpgradeToWebsocket }
import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model._
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{ Flow, Sink }

import javafx.beans.{ InvalidationListener, Observable }

import net.liftweb.json._
import net.liftweb.json.Serialization.write

import scalafx.application.{ Platform, JFXApp }
import scalafx.application.JFXApp._
import scalafx.scene.web.WebView
import scalafx.scene.Scene
import scalafx.print._

object WSPrint extends JFXApp {

  // Keeps JavaFX alive after the window closes, so the program only ends through reallyExit.
  Platform.implicitExit = false
  val webView = new WebView()

  stage = new PrimaryStage {
    width = 400
    height = 600
    title = "WSPrinter at ws://localhost:9001/html"
    scene = new Scene {
      root = webView
    }
  }

  TrayManager.applySystemTray(stage, reallyExit)

  implicit val system = ActorSystem()
  implicit val dispatcher = system.dispatcher
  implicit val fm = ActorMaterializer()

  val binding = Http().bindAndHandleSync(
    {
      case WSRequest(
        req @ HttpRequest(GET, Uri.Path("/html"), _, _, _)) ⇒ handleWith(req, Flows.jsonFlow)

      case _: HttpRequest ⇒ HttpResponse(400, entity = "ERROR: Invalid websocket request")
    },
    interface = "localhost", port = 9001)

  try {
    // If binding takes longer than one second, the actor system is shut down but the window and
    // tray remain.
    Await.result(binding, 1.seconds)
    println(stage.title.value)
  } catch {
    case exc: java.util.concurrent.TimeoutException =>
      println("WebSocketPrinter took to long to startup, shutting down")
      system.shutdown()
  }

  def reallyExit(msg: String) = {
    println(msg)
    system.shutdown()
    TrayManager.unapplySystemTray()
    stage.close()
    Platform.exit()
  }

  def handleWith(req: HttpRequest, flow: Flow[Message, Message, Unit]) =
    // The .get throws if the request carries no upgrade header.
    req.header[UpgradeToWebsocket].get.handleMessages(flow)

  object Flows {

    implicit val formats = DefaultFormats

    var p: Printer = PrintHelper.defaultPrinter

    /**
     * The whole routine runs on the JavaFX thread, where the WebView must be used. If a load is
     * already running, it retries itself after that load ends, so new content never replaces a
     * page mid-load.
     */
    def printHtml(toPrint: String, p: Printer): Unit = Platform.runLater {
      val running = webView.engine.getLoadWorker.runningProperty
      // Runs act at once when idle; otherwise it runs act on the first invalidation of the running
      // flag, removing the listener first so act fires only once.
      def whenLoaded(act: => Unit) = if (running.get) running.addListener(new InvalidationListener {
        def invalidated(o: Observable) = { running.removeListener(this); act }
      }) else act
      if (running.get) whenLoaded(printHtml(toPrint, p)) else {
      webView.engine.loadContent(toPrint)
      whenLoaded {
      val job = PrinterJob.createPrinterJob(p)
      // A null job means nothing prints, yet the client has already received an OK reply.
      if (job == null) {
        println("ERROR: Can not open job on default printer")
      } else {
        job.jobSettings.pageLayout = PrintHelper.minMarginLayout(p)
        webView.engine.print(job)
        job.endJob
      }
      }}
    }

    private def ret(status: String, msg: String) =
      TextMessage.Strict(write(StatusMessage(status, msg)))
    /**
     * For example, retOk("print", "Using printer: X") sends {"status":"OK=print","message":"Using
     * printer: X"}.
     */
    private def retOk(act: String, msg: String) = ret("OK=" + act, msg)
    private def retEr(msg: String) = ret("ER", msg)

    case class ControlMessage(action: String, params: String)
    case class StatusMessage(status: String, message: String)

    case class SetAndPrint(printer: String, html: String)

    def jsonFlow: Flow[Message, Message, Unit] =
      Flow[Message].collect {
        case TextMessage.Strict(txt) => try {
          val m = parse(txt).extract[ControlMessage]
          m.action match {
            case ac @ "getPrinters" => retOk(ac, write(PrintHelper.allPrinters))
            case ac @ "print" =>
              // params is itself a JSON string, parsed a second time. The OK reply goes out before
              // printing, since printHtml only schedules work.
              val sap = parse(m.params).extract[SetAndPrint]
              val p = PrintHelper.getPrinterByName(sap.printer)
              printHtml(sap.html, p)
              retOk(ac, "Using printer: " + p.name)
            case _ => retEr("Undefined JSON action")
          }
        } catch { case _: Throwable => retEr("Error parsing JSON") }
        case TextMessage.Streamed(stream) =>
          // Streamed and binary payloads are drained before being rejected, so their data is still
          // consumed.
          stream.runWith(Sink.ignore)
          retEr("Not supported message type: TextMessage.Streamed")
        // ignore binary messages
        case bm: akka.http.scaladsl.model.ws.BinaryMessage =>
          bm.dataStream.runWith(Sink.ignore)
          retEr("Not supported message type: Binary")
        case x => retEr("Not supported message type: " + x)
      }

  }

}
