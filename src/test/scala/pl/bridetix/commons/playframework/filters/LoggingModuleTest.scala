/*
 * An integration test that builds a Guice application with LoggingFilter as the only enabled
 * filter and a custom access logger name. It then attaches an in-memory Logback appender to that
 * logger and checks that a single GET writes the expected access line through it.
 */
package pl.bridetix.commons.playframework.filters

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import ch.qos.logback.classic.{ Level, Logger }
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.mvc.{ DefaultActionBuilder, Results }
import play.api.test.FakeRequest
import play.api.test.Helpers._

class LoggingModuleTest {

  @Test def appEnablingTheFilterLogsThroughTheConfiguredLogger(): Unit = {
    val app = new GuiceApplicationBuilder()
      .configure(
        "play.filters.enabled" -> Seq(classOf[LoggingFilter].getName),
        "pl.bridetix.commons.playframework.filters.LoggingFilter.accessLoggerName" -> "module-test-access"
      )
      .appRoutes(app => { case ("GET", "/hello") => app.injector.instanceOf[DefaultActionBuilder].apply(Results.Ok("hi")) })
      .build()
    running(app) {
      val lines = new LinkedBlockingQueue[String]()
      // The cast holds only when Logback backs SLF4J; setting INFO makes info lines reach the
      // appender whatever level the app configures.
      val logger = LoggerFactory.getLogger("module-test-access").asInstanceOf[Logger]
      logger.setLevel(Level.INFO)
      logger.addAppender(new AppenderBase[ILoggingEvent] {
        override def append(event: ILoggingEvent): Unit = lines.add(event.getFormattedMessage)
        // AppenderBase ignores events until started, so it is started as soon as it is built.
        start()
      })
      assertEquals(OK, status(route(app, FakeRequest("GET", "/hello")).get))
      // Waits up to ten seconds, because the line may be logged after the response status has been
      // read.
      val line = lines.poll(10, SECONDS)
      assertTrue(line, line.matches("GET /hello \\(\\) userIp  took \\d+ ms and returned 200"))
    }
  }
}
