/*
 * Vert.x verticle that exposes CRUD routes for a single entity type T. The subclass supplies the
 * path segment, the business object and any extra routes. The constructor fills its @Inject
 * fields, and setup registers list, fetch, save and delete under /api/<path>, calls onCreateApi,
 * and then starts the HTTP server. The entity class used to decode request bodies is read from the
 * subclass's generic superclass.
 */
package com.tallezo.abstractions.rest;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.entity.BaseEntity;
import com.tallezo.abstractions.injection.Injector;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.lang.reflect.ParameterizedType;

public abstract class BaseEntityRest<T extends BaseEntity> extends AbstractVerticle {

	protected static final String API_PREFIX = "/api/";

	protected static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=utf-8";
	protected static final String CONTENT_TYPE = "content-type";

	private static final String PARAM_ID = "/:id";

	private static final String MESSAGE = "message";
	private static final String RECORD_NOT_FOUND = "Record not found.";
	private static final String MONGO_ID = "_id";
	private static final String ID = "id";

	private String path;
	/**
	 * Fallback port used when the config has no http.port.
	 */
	private Integer port = 5000;

	// abstract method definition

	public abstract String getPath();

	public abstract BaseBusiness<T> getBusiness();

	public abstract void onCreateApi(Router aRouter);

	/**
	 * The returned instance map is discarded. Only the fields of this object, and recursively of
	 * the instances created for them, are set.
	 */
	public BaseEntityRest() {
		// Realizar Injecao
		Injector.injectFields(this);
	}

	@Override
	public void start(Future<Void> startFuture) {
		setup(startFuture);
	}

	public void setup(Future<Void> future) {

		Router router = Router.router(vertx);

		// Define default path
		router.route("/").handler(routingContext -> {
			HttpServerResponse response = routingContext.response();
			// The root route answers with an empty body.
			response.putHeader(CONTENT_TYPE, "text/html").end();
		});

		// Serve the assets
		router.route("/assets/*").handler(StaticHandler.create("assets"));

		// Habilita a leitura do body nas rotas da API
		router.route(API_PREFIX + getPath() + "*").handler(BodyHandler.create());
		
		router.get(API_PREFIX + getPath()).handler(this::get);
		router.get(API_PREFIX + getPath() + PARAM_ID).handler(this::getById);
		router.post(API_PREFIX + getPath()).handler(this::save);
		router.put(API_PREFIX + getPath()).handler(this::save);	
		router.delete(API_PREFIX + getPath() + PARAM_ID).handler(this::delete);

		// Added after the CRUD routes, so for an identical method and path the CRUD handler is
		// tried first.
		onCreateApi(router);

		// Start http server
		vertx.createHttpServer().requestHandler(router::accept).listen(config().getInteger("http.port", port),
				result -> {
					if (result.succeeded()) {
						future.complete();
					} else {
						future.fail(result.cause());
					}
				});
	}

	// HANDLERS

	private void get(RoutingContext context) {
		responseOk(context, getBusiness().findAll());
	}

	private void getById(RoutingContext context) {
		String id = context.request().getParam("id");
		// A missing or non-numeric id makes Long.valueOf throw, leaving the request to Vert.x
		// failure handling rather than a 400.
		responseOk(context, getBusiness().findByPK(Long.valueOf(id)));
	}

	private void delete(RoutingContext context) {
		Long id = Long.valueOf(context.request().getParam("id"));
		// Loads the entity and passes it to delete, then returns the business's result as JSON.
		T entity = getBusiness().findByPK(id);
		responseOk(context, getBusiness().delete(entity));
	}

	private void save(RoutingContext context) {
		// POST and PUT both land here. The body is decoded into T and echoed back after
		// createOrUpdate.
		T entity = Json.decodeValue(context.getBodyAsString(), getEntityClass());
		getBusiness().createOrUpdate(entity);
		responseOk(context, entity);
	}

	protected void registerEndpoint(Router router, final HttpRequestType type, Handler<RoutingContext> requestHandler) {
		// Registers at the entity's base path itself. The enum constant is converted to HttpMethod
		// by its name, so each constant must match a Vert.x method name.
		router.route(HttpMethod.valueOf(type.name()), API_PREFIX + getPath()).handler(requestHandler);
	}

	/**
	 * Appends the given path after the entity path. For example, getPath "order" with path
	 * "active" gives /api/order/active.
	 */
	protected void registerEndpoint(Router router, final HttpRequestType type, String path,
			Handler<RoutingContext> requestHandler) {
		switch (type) {
		case GET:
			router.get(API_PREFIX + getPath() + "/" + path).handler(requestHandler);
			break;
		case POST:
			router.post(API_PREFIX + getPath() + "/" + path).handler(requestHandler);
			break;
		case PUT:
			router.put(API_PREFIX + getPath() + "/" + path).handler(requestHandler);
			break;
		case DELETE:
			router.delete(API_PREFIX + getPath() + "/" + path).handler(requestHandler);
			break;
		}

	}

	// Response

	private void response(RoutingContext context, Integer status, Object data) {
		// Every payload is sent as pretty-printed JSON with a UTF-8 JSON content type.
		context.response().setStatusCode(status).putHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8)
				.end(Json.encodePrettily(data));
	}

	protected void responseOk(RoutingContext context, Object data) {
		response(context, 200, data);
	}

	protected void responseBadRequest(RoutingContext context, Object data) {
		response(context, 400, data);
	}

	protected void responseUnauthorized(RoutingContext context) {
		response(context, 401, "Not authorized");
	}

	protected void responseError(RoutingContext context, Object data) {
		response(context, 500, data);
	}

	// UTILS

	private Class<T> getEntityClass() {
		// getClass() is the concrete subclass, so it must extend BaseEntityRest<SomeEntity>
		// directly. Otherwise the cast or the type argument read fails.
		ParameterizedType superType = (ParameterizedType) getClass().getGenericSuperclass();
		return (Class<T>) superType.getActualTypeArguments()[0];
	}
}
