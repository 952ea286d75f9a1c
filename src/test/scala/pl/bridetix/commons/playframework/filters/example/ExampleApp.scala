/*
 * A hand-run demo that builds a dev-mode app with two routes defined in code and serves it through
 * Akka HTTP. The POST route adds a HandlerDef attribute before its action runs, as a generated
 * router would, so the logged line can name the controller and method. The GET route throws, to
 * show a failing action. main returns once the server is up, and a shutdown hook stops the server
 * when the JVM exits.
 */
package pl.bridetix.commons.playframework.filters.example

import play.api.Mode
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.mvc.{ DefaultActionBuilder, Handler, PlayBodyParsers, Results }
import play.api.routing.{ HandlerDef, Router }
import play.core.server.{ AkkaHttpServer, ServerConfig }

/**
  * Example host: a minimal Play app whose application.conf enables LoggingFilter, served on
  * 127.0.0.1, port 9000 unless -Dhttp.port says otherwise, until stopped.
  */
object ExampleApp {

  private val createComment =
    HandlerDef(getClass.getClassLoader, "router", "controllers.CommentController", "createComment", Seq.empty, "POST", "/api/comments")

  def main(args: Array[String]): Unit = {
    val app = new GuiceApplicationBuilder()
      .in(Mode.Dev)
      .appRoutes { app =>
        val action = app.injector.instanceOf[DefaultActionBuilder]
        val parse = app.injector.instanceOf[PlayBodyParsers]
        val routes: PartialFunction[(String, String), Handler] = {
          case ("POST", "/api/comments") =>
            Handler.Stage.modifyRequest(
              _.addAttr(Router.Attrs.HandlerDef, createComment),
              action(parse.tolerantText) { request =>
                // tolerantText reads the body as text whatever its content type; an empty body
                // gets 400 and any other body gets 201 echoing it, so both error and success lines
                // can be produced.
                if (request.body.isEmpty) Results.BadRequest("empty comment") else Results.Created(request.body)
              }
            )
          case ("GET", "/boom") => action(_ => throw new IllegalStateException("boom"))
        }
        routes
      }
      .build()
    // Taken from the http.port system property, default 9000; a value that is not a number makes
    // toInt throw before any server starts.
    val port = sys.props.getOrElse("http.port", "9000").toInt
    val server = AkkaHttpServer.fromApplication(app, ServerConfig(port = Some(port), address = "127.0.0.1", mode = Mode.Dev))
    sys.addShutdownHook(server.stop())
  }
}
