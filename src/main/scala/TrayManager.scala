/*
 * Adds a system-tray icon whose Show and Exit menu items act on a stage, and keeps that icon so
 * that a later call can remove it.
 */
import java.awt.{ MenuItem, PopupMenu, SystemTray, TrayIcon }
import java.awt.event.{ ActionEvent, ActionListener }
import java.awt.image.BufferedImage

import scalafx.application.Platform
import scalafx.stage.Stage

object TrayManager {

  private var trayIcon: Option[TrayIcon] = None

  def applySystemTray(stage: Stage, exit: String => Unit): Unit = {
    val menu = new PopupMenu
    def item(label: String)(action: => Unit) = menu.add(new MenuItem(label)).addActionListener(new ActionListener {
      // Menu actions arrive on the AWT event thread, so runLater moves each one onto the JavaFX
      // thread.
      def actionPerformed(e: ActionEvent) = Platform.runLater(action)
    })
    item("Show")(stage.show())
    item("Exit")(exit("Exit from the system tray"))
    val icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), stage.title.value, menu)
    SystemTray.getSystemTray.add(icon)
    trayIcon = Some(icon)
  }

  /**
   * Does nothing if no icon was installed.
   */
  def unapplySystemTray(): Unit = trayIcon.foreach(SystemTray.getSystemTray.remove)
}
