/*
 * Routes access-log messages to Play loggers through a one-method interface with two
 * implementations: one fixed to the logger named "access", and an injectable one that reads the
 * logger name from configuration and is the one the module binds.
 */
package pl.bridetix.commons.playframework.filters

import javax.inject.Inject
import play.api.Configuration
import play.api.inject.{ bind, SimpleModule }

trait LoggingService {
  def info(string: String): Unit
}

object DefaultLoggingService extends LoggingService {
  private val accessLogger = play.api.Logger("access")
  override def info(string: String): Unit = accessLogger.info(string)
}

class LoggerLoggingService @Inject()(configuration: Configuration) extends LoggingService {
  /**
   * Read once at construction, so changing the setting requires a new instance; when the key is
   * absent the name falls back to "access", and both implementations then write to the same
   * logger.
   */
  private val accessLoggerName =
    configuration.getOptional[String]("pl.bridetix.commons.playframework.filters.LoggingFilter.accessLoggerName").getOrElse("access")

  private val accessLogger = play.api.Logger(accessLoggerName)

  override def info(string: String): Unit = accessLogger.info(string)
}

/**
  * Binds LoggingService for runtime injection; enabled by this library's reference.conf.
  */
class LoggingModule extends SimpleModule(bind[LoggingService].to[LoggerLoggingService])
