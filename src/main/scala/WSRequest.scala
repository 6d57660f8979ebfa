/*
 * An extractor that matches only HTTP requests carrying a WebSocket upgrade header.
 */
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.ws.UpgradeToWebsocket

object WSRequest {
  def unapply(req: HttpRequest): Option[HttpRequest] =
    req.header[UpgradeToWebsocket].map(_ => req)
}
