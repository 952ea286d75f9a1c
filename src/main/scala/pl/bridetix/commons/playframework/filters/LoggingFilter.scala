/*
 * Wraps each Play action so that its response is timed, gets a Request-Time header, and is logged
 * through LoggingService once the result or failure is known. Settings read from configuration at
 * construction choose which URIs are skipped, which header supplies the client IP, whether debug
 * data is added, and whether request and response bodies are attached for 4xx and 5xx statuses.
 * The request body is captured as its first chunk through a Flow that fills a Promise. The
 * response body is read by folding the result's data stream. Logging then runs in future
 * callbacks, and failures are logged as 500 and rethrown.
 */
package pl.bridetix.commons.playframework.filters

import javax.inject.Inject

import akka.stream.Materializer
import akka.stream.scaladsl.Flow
import akka.util.ByteString
import play.api.Configuration
import play.api.http.Status
import play.api.libs.streams.Accumulator
import play.api.mvc._
import play.api.routing.Router.Attrs

import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.{ Failure, Success }

/**
  * Example log:
  * POST /api/comments (controllers.CommentController.createComment) userIp 172.30.148.99, 203.0.113.3 took 79 ms and returned 400
  */
class LoggingFilter @Inject()(
  configuration: Configuration,
  loggingService: LoggingService = DefaultLoggingService)(implicit val mat: Materializer, ec: ExecutionContext)
    extends EssentialFilter {

  /**
   * Matched by exact equality against the full URI with its query string, so "/health" skips
   * "/health" but not "/health?x=1".
   */
  private val disallowedUris = configuration
    .getOptional[Seq[String]]("pl.bridetix.commons.playframework.filters.LoggingFilter.disallowedUris")
    .getOrElse(Seq.empty)

  /**
   * Values of this header are joined with commas to form the logged userIp.
   */
  private val headerWithProxiedClientIp =
    configuration
      .getOptional[String]("pl.bridetix.commons.playframework.filters.LoggingFilter.headerWithProxiedClientIp")
      .getOrElse("X-Real-Ip")

  private val debug = configuration
    .getOptional[Boolean]("pl.bridetix.commons.playframework.filters.LoggingFilter.debug")
    .getOrElse(false)

  private val logResponseBodyIfError = configuration
    .getOptional[Boolean]("pl.bridetix.commons.playframework.filters.LoggingFilter.logResponseBodyIfError")
    .getOrElse(false)

  private val logRequestBodyIfError = configuration
    .getOptional[Boolean]("pl.bridetix.commons.playframework.filters.LoggingFilter.logRequestBodyIfError")
    .getOrElse(false)

  override def apply(next: EssentialAction): EssentialAction =
    new EssentialAction {
      override def apply(request: RequestHeader): Accumulator[ByteString, Result] = {
        val startTime = System.currentTimeMillis

        val accumulator: Accumulator[ByteString, Result] = next(request)
        // The Promise stays incomplete when the request has no body chunk, which is why callers
        // check isCompleted before waiting on its future.
        val flowBody: Promise[String] = Promise[String]()
        // captures the first chunk of the request body
        val flow = Flow[ByteString].map { bs =>
          // trySuccess lets only the first chunk complete the Promise; later chunks pass through
          // without being recorded.
          flowBody.trySuccess(bs.utf8String)
          bs
        }
        val flowBodyFuture: Future[String] = flowBody.future
        // through puts the flow in front of the wrapped accumulator, so every body chunk is seen
        // before the action consumes it.
        val accumulatorWithResult: Accumulator[ByteString, Result] = accumulator.through(flow).map { result =>
          val requestTime = System.currentTimeMillis - startTime
          logWithRequestBody(
            request,
            if (logRequestBodyIfError && isAnyError(result.header.status) && flowBody.isCompleted)
              flowBodyFuture
            else Future.successful(""),
            result.header.status,
            resultToFuture(result),
            requestTime
          )
          result.withHeaders("Request-Time" -> requestTime.toString)
        }
        // Runs only when the action's future fails; rethrowing keeps the failure visible to Play
        // after it is logged.
        accumulatorWithResult.recoverWith {
          case e =>
            val requestTime = System.currentTimeMillis - startTime
            logWithRequestBody(
              request,
              if (logRequestBodyIfError && flowBody.isCompleted) flowBodyFuture else Future.successful(""),
              Status.INTERNAL_SERVER_ERROR,
              Future.successful(s"exception: ${e.getMessage}"),
              requestTime
            )
            throw e
        }
      }
    }

  private def logWithRequestBody(
    request: RequestHeader,
    requestFutureBody: Future[String],
    responseStatus: Int,
    responseFutureBody: Future[String],
    requestTime: Long
  ): Unit =
    // When no body was captured, callers pass an already completed empty string, so this callback
    // still fires and the line is still logged.
    requestFutureBody.onComplete {
      case Success(value) =>
        logWithResult(request, responseStatus, responseFutureBody, requestTime, s"request body: ${value.trim}")
      case Failure(exception) =>
        logWithResult(request, responseStatus, responseFutureBody, requestTime, s"exception: ${exception.getMessage}")
    }

  private def logWithResult(requestHeader: RequestHeader,
                            resultStatus: Int,
                            responseFutureBody: Future[String],
                            requestTime: Long,
                            additionalMessage: String = ""): Unit =
    // The response body future is waited for only in this branch. If reading it fails, the line is
    // logged without the body.
    if (logResponseBodyIfError && isAnyError(resultStatus)) {
      responseFutureBody.onComplete {
        case Success(value) =>
          logToFile(requestHeader, resultStatus, requestTime, s"$additionalMessage, response body: $value")
        case Failure(_) =>
          logToFile(requestHeader, resultStatus, requestTime, additionalMessage)
      }
    } else {
      // The request body text is kept only for errors with logRequestBodyIfError on. For example,
      // a 404 gives "additional message request body: ...", while a 200 drops it.
      logToFile(
        requestHeader,
        resultStatus,
        requestTime,
        if (logRequestBodyIfError && isAnyError(resultStatus)) additionalMessage else ""
      )
    }

  private def resultToFuture(result: Result): Future[String] =
    // Each chunk is decoded as UTF-8 on its own and appended in order.
    result.body.dataStream.runFold(new StringBuilder())((sb, next) => sb.append(next.utf8String)).map(_.toString)

  private def isAllowedToLog(requestHeader: RequestHeader) =
    // Any URI containing "assets" anywhere is skipped, as are all HEAD requests.
    !requestHeader.uri.contains("assets") && !disallowedUris
      .contains(requestHeader.uri) && requestHeader.method.toUpperCase != "HEAD"

  private def logToFile(
    requestHeader: RequestHeader,
    responseStatus: Int,
    requestTime: Long,
    additionalMessage: String = ""
  ) = {
    // Empty when the request carries no routing HandlerDef attribute, which leaves "()" in the log
    // line.
    val action = requestHeader.attrs
      .get(Attrs.HandlerDef)
      .map(handlerDef => s"${handlerDef.controller}.${handlerDef.method}")
      .getOrElse("")

    if (isAllowedToLog(requestHeader)) {
      val headers = requestHeader.headers.toMap
      val userIp = headers.get(headerWithProxiedClientIp).map(_.mkString(",")).getOrElse("")
      loggingService.info {
        // Parts are trimmed and empty ones dropped, so a line without extras has no trailing
        // spaces.
        Seq(
          s"${requestHeader.method.toUpperCase} ${requestHeader.uri} ($action) userIp $userIp took $requestTime ms and returned $responseStatus",
          logAdditionalData(additionalMessage),
          logDebugData(requestHeader)
        ).map(_.trim).filter(_.nonEmpty).mkString(" ")
      }
    }
  }

  private def logAdditionalData(data: String) =
    if (data.nonEmpty) s"additional message $data" else ""

  private def logDebugData(requestHeader: RequestHeader) =
    if (debug) s"request headers: ${requestHeader.headers.toMap}, query: ${requestHeader.rawQueryString}"
    else ""

  private def isAnyError(status: Int) =
    // True for statuses 400 through 599.
    Status.isServerError(status) || Status.isClientError(status)
}
