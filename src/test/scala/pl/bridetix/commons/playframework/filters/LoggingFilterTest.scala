/*
 * Unit tests that run LoggingFilter directly, with no running application. Each test wraps an
 * action that reads the request body, feeds a body through the accumulator and awaits the result.
 * The filter logs through a LoggingService stub that adds each line to a blocking queue, and
 * nextLine waits for the next line so logging done off the test thread is still caught. The tests
 * cover line format, which header gives the client IP, requests that are skipped, debug extras,
 * bodies logged on error, and how a failing action is handled.
 */
package pl.bridetix.commons.playframework.filters

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import akka.actor.ActorSystem
import akka.stream.Materializer
import akka.stream.scaladsl.{ Sink, Source }
import akka.util.ByteString
import org.junit.Assert._
import org.junit.{ AfterClass, Test }
import play.api.Configuration
import play.api.libs.streams.Accumulator
import play.api.mvc._
import play.api.routing.{ HandlerDef, Router }
import play.api.test.FakeRequest

import scala.concurrent.duration._
import scala.concurrent.{ Await, ExecutionContext, Future }

/**
 * JUnit 4 creates a new test instance per test, so the actor system lives here and is shared by
 * all tests; the AfterClass method terminates it once the class is done.
 */
object LoggingFilterTest {
  implicit val system: ActorSystem = ActorSystem("LoggingFilterTest")

  @AfterClass def shutdown(): Unit = system.terminate()
}

class LoggingFilterTest {
  import LoggingFilterTest.system
  private implicit val mat: Materializer = Materializer(system)
  private implicit val ec: ExecutionContext = system.dispatcher

  /**
   * A new instance per test means each test starts with an empty queue, which the isEmpty check in
   * the skipped-requests test relies on.
   */
  private val lines = new LinkedBlockingQueue[String]()
  private val service = new LoggingService { override def info(string: String): Unit = lines.add(string) }

  /**
   * Each key gets the filter's configuration prefix, so filter("debug" -> true) sets
   * ...LoggingFilter.debug = true; filter() gives an empty Configuration and the filter's
   * defaults.
   */
  private def filter(settings: (String, Any)*) =
    new LoggingFilter(
      Configuration(settings.map { case (k, v) => s"pl.bridetix.commons.playframework.filters.LoggingFilter.$k" -> v }: _*),
      service
    )

  /** An action that reads the whole request body, then answers `result(body)`. */
  private def action(result: String => Result): EssentialAction =
    // Folds every body chunk into one string, so result sees the whole body, for example "some
    // body", or "" if no chunk arrives.
    EssentialAction(_ => Accumulator(Sink.fold[String, ByteString]("")(_ + _.utf8String)).map(result))

  private def call(
    filter: LoggingFilter,
    request: RequestHeader,
    body: String = "",
    result: String => Result = _ => Results.Ok("fine")
  ): Future[Result] =
    // Filtering out empty chunks means the default body "" sends no element at all, so the action
    // sees a stream that simply completes.
    filter(action(result))(request).run(Source.single(ByteString(body)).filter(_.nonEmpty))

  /**
   * poll returns null after ten seconds with nothing queued; this turns that into a clear
   * assertion failure instead of a null line.
   */
  private def nextLine(): String = Option(lines.poll(10, SECONDS)).getOrElse(throw new AssertionError("no line logged"))

  private def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  /**
   * Carries X-Real-Ip and a HandlerDef attribute, which the expected line shows as the IP and as
   * "(controllers.CommentController.createComment)".
   */
  private val comment = FakeRequest("POST", "/api/comments")
    .withHeaders("X-Real-Ip" -> "203.0.113.3")
    .addAttr(
      Router.Attrs.HandlerDef,
      HandlerDef(getClass.getClassLoader, "router", "controllers.CommentController", "createComment", Seq.empty, "POST", "/api/comments")
    )

  @Test def accessLineAndRequestTimeHeader(): Unit = {
    val result = await(call(filter(), comment, result = _ => Results.BadRequest("nope")))
    assertTrue(result.header.headers("Request-Time").matches("\\d+"))
    val line = nextLine()
    assertTrue(line, line.matches(
      "POST /api/comments \\(controllers.CommentController.createComment\\) userIp 203.0.113.3 took \\d+ ms and returned 400"))

    // With no HandlerDef and no IP header, the line has empty parentheses and nothing after
    // userIp, hence the two spaces before "took".
    await(call(filter(), FakeRequest("GET", "/plain")))
    val plain = nextLine()
    assertTrue(plain, plain.matches("GET /plain \\(\\) userIp  took \\d+ ms and returned 200"))
  }

  @Test def clientIpFromConfiguredHeaderJoinsRepeatedValues(): Unit = {
    val request = FakeRequest("GET", "/ip")
      .withHeaders("X-Forwarded-For" -> "172.30.148.99", "X-Forwarded-For" -> "203.0.113.3", "X-Real-Ip" -> "198.51.100.1")
    await(call(filter("headerWithProxiedClientIp" -> "X-Forwarded-For"), request))
    val line = nextLine()
    assertTrue(line, line.contains(" userIp 172.30.148.99,203.0.113.3 took "))
  }

  @Test def assetsDisallowedUrisAndHeadAreNotLogged(): Unit = {
    val f = filter("disallowedUris" -> Seq("/health"))
    Seq(FakeRequest("GET", "/assets/app.js"), FakeRequest("GET", "/health"), FakeRequest("HEAD", "/plain"))
      .foreach(request => await(call(f, request)))
    // Same path as the disallowed "/health", but with a query string, and this one is logged,
    // which the startsWith check confirms.
    await(call(f, FakeRequest("GET", "/health?full=1")))
    val line = nextLine()
    assertTrue(line, line.startsWith("GET /health?full=1 "))
    // Only the query-string request produced a line, so the /assets file, the exact disallowed URI
    // and the HEAD request logged nothing.
    assertTrue(lines.isEmpty)
  }

  @Test def debugAppendsHeadersAndQuery(): Unit = {
    await(call(filter("debug" -> true), FakeRequest("GET", "/search?q=cake").withHeaders("X-Trace" -> "abc")))
    val line = nextLine()
    assertTrue(line, line.matches(".* returned 200 request headers: .*X-Trace.*abc.*, query: q=cake"))
  }

  /** The lines of a POST with a body answered 400, then of the same POST answered 200. */
  private def errorThenOkLines(f: LoggingFilter): (String, String) = {
    // The same comment request with body "some body" is answered 400 first and then 200, and the
    // two lines are returned in that order.
    await(call(f, comment, "some body", _ => Results.BadRequest("nope")))
    val error = nextLine()
    await(call(f, comment, "some body"))
    (error, nextLine())
  }

  @Test def responseBodyOnlyOnError(): Unit = {
    val (error, ok) = errorThenOkLines(filter("logResponseBodyIfError" -> true))
    assertTrue(error, error.matches(".* returned 400 additional message .*response body: nope"))
    assertTrue(ok, ok.endsWith(" returned 200"))
  }

  @Test def requestBodyOnErrorWithoutResponseBody(): Unit = {
    val (error, ok) = errorThenOkLines(filter("logRequestBodyIfError" -> true))
    assertTrue(error, error.endsWith(" returned 400 additional message request body: some body"))
    assertTrue(ok, ok.endsWith(" returned 200"))
  }

  @Test def failingActionIsLoggedAndItsFailureKept(): Unit = {
    val boom = new IllegalStateException("boom")
    // The action throws inside the accumulator's map, so the returned future fails instead of
    // holding a Result.
    val result = call(filter("logResponseBodyIfError" -> true), comment, result = _ => throw boom)
    // Await.ready does not rethrow; assertSame checks that the filter passes on the very same
    // exception object, while the line still reports 500 and "exception: boom".
    assertSame(boom, Await.ready(result, 10.seconds).value.get.failed.get)
    val line = nextLine()
    assertTrue(line, line.matches("POST /api/comments .* returned 500 additional message .*exception: boom"))
  }
}
