/*
 * Wraps the ScalaFX printer API: it lists printer names, resolves a name to a printer and builds a
 * page layout with hardware-minimum margins.
 */
import scalafx.print._

object PrintHelper {

  def defaultPrinter: Printer = Printer.defaultPrinter

  def allPrinters: List[String] = Printer.allPrinters.map(_.getName).toList

  def getPrinterByName(name: String): Printer =
    // An unknown name falls back to the default printer.
    Printer.allPrinters.find(_.getName == name).map(new Printer(_)).getOrElse(defaultPrinter)

  def minMarginLayout(p: Printer): PageLayout = {
    val l = p.defaultPageLayout
    new PageLayout(p.delegate.createPageLayout(l.paper, l.pageOrientation, Printer.MarginType.HardwareMinimum))
  }
}
