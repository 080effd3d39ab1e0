/*
 * Vert.x verticle that builds a generic REST API from the business objects injected into it. The
 * constructor fills @Inject fields and indexes every BaseBusiness found by the lower-cased simple
 * name of its entity class. setup then registers list, fetch, save and delete routes under
 * /api/<key> for each entry, lets the subclass add its own routes through onCreateApi, and starts
 * the HTTP server. Each handler finds its business again from the first path segment after /api/.
 */
package com.tallezo.abstractions.rest;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.entity.BaseEntity;
import com.tallezo.abstractions.injection.Injector;
import com.tallezo.abstractions.util.SistemaUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseApi extends AbstractVerticle {

	protected static final String API_PREFIX = "/api/";

	protected static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=utf-8";
	protected static final String CONTENT_TYPE = "content-type";

	/**
	 * Fallback listen port, used only when the verticle config has no http.port value.
	 */
	private Integer port = 5000;
	/**
	 * Keyed by lower-cased entity simple name. The same key is the route segment and what
	 * getBusiness looks up on each request.
	 */
	private HashMap<String, BaseBusiness> mapInjectedBusiness = new HashMap<>();

	public BaseApi() {
		// Realizar Injecao
		Map<String, Object> instances = Injector.injectFields(this);
		// Only instances created for this object's own fields are scanned. Businesses created for
		// nested objects stay in the recursive call's map and are never registered.
		for (Map.Entry<String, Object> entry : instances.entrySet()) {
			if (entry.getValue() instanceof BaseBusiness) {
				BaseBusiness business = (BaseBusiness) entry.getValue();
				// The business class must directly extend a parameterized superclass whose first
				// type argument is the entity class, or this cast fails. For example, a business
				// extending BaseBusiness<Order> is stored under "order", and a second business
				// with the same simple name replaces the first.
				ParameterizedType superType = (ParameterizedType) business.getClass().getGenericSuperclass();
				Class<? extends BaseEntity> entityClass = (Class<? extends BaseEntity>) superType
						.getActualTypeArguments()[0];
				this.mapInjectedBusiness.put(entityClass.getSimpleName().toLowerCase(), business);
			}
		}
	}

	public abstract void onCreateApi(Router aRouter);

	/**
	 * The start future completes only when the HTTP server is listening or has failed to bind.
	 */
	@Override
	public void start(Future<Void> startFuture) {
		setup(startFuture);
	}

	public void setup(Future<Void> future) {

		Router router = Router.router(vertx);

		// Define default path
		router.route("/").handler(routingContext -> {
			HttpServerResponse response = routingContext.response();
			response.putHeader(CONTENT_TYPE, "text/html").end("<h1>Tallezo Connect</h1>");
		});

		// Serve the assets
		router.route("/assets/*").handler(StaticHandler.create("assets"));

		// Habilita a leitura do body nas rotas da API
		router.route(API_PREFIX + "*").handler(BodyHandler.create());
		
		// Cria um get, post, put, delete para cada business encontrado
		for (Map.Entry<String, BaseBusiness> entry : mapInjectedBusiness.entrySet()) {
			String key = entry.getKey();
			router.get(API_PREFIX + key).handler(this::get);
			router.get(API_PREFIX + key + "/:id").handler(this::getById);
			router.post(API_PREFIX + key).handler(this::save);
			router.put(API_PREFIX + key).handler(this::save);
			router.delete(API_PREFIX + key + "/:id").handler(this::delete);
		}

		// Runs after the generic routes are added. Vert.x tries routes in the order they were
		// added, so the generic handler wins for the same method and path.
		onCreateApi(router);

		// Start http server
		vertx.createHttpServer().requestHandler(router::accept).listen(config().getInteger("http.port", port),
				result -> {
					// A failed bind fails the start future, which makes Vert.x report the
					// deployment as failed.
					if (result.succeeded()) {
						future.complete();
					} else {
						future.fail(result.cause());
					}
				});
	}

	/**
	 * Unlike the generated routes, path goes directly after /api/ with no entity segment. For
	 * example, "login" gives /api/login.
	 */
	protected void registerEndpoint(Router router, final HttpRequestType type, String path,
			Handler<RoutingContext> requestHandler) {
		switch (type) {
		case GET:
			router.get(API_PREFIX + path).handler(requestHandler);
			break;
		case POST:
			router.post(API_PREFIX + path).handler(requestHandler);
			break;
		case PUT:
			router.put(API_PREFIX + path).handler(requestHandler);
			break;
		case DELETE:
			router.delete(API_PREFIX + path).handler(requestHandler);
			break;
		}

	}

	// HANDLERS

	private void get(RoutingContext context) {
		responseOk(context, this.getBusiness(context).findAll());
	}

	private void getById(RoutingContext context) {
		// A null id answers 400 before any business is called.
		Long id = SistemaUtil.tryParseLong(context.request().getParam("id"));
		if (id == null) {
			responseBadRequest(context, "Invalid id");
			return;
		}
		responseOk(context, this.getBusiness(context).findByPK(id));
	}

	private void delete(RoutingContext context) {
		Long id = SistemaUtil.tryParseLong(context.request().getParam("id"));
		if (id == null) {
			responseBadRequest(context, "Invalid id");
			return;
		}
		// The entity is loaded first and that object is handed to delete. The business is resolved
		// twice from the same request path.
		BaseEntity entity = getBusiness(context).findByPK(id);
		responseOk(context, this.getBusiness(context).delete(entity));
	}

	private void save(RoutingContext context) {
		BaseEntity entity = Json.decodeValue(context.getBodyAsString(), getEntityClass(context));
		getBusiness(context).createOrUpdate(entity);
		responseOk(context, entity);
	}

	// Response

	private void response(RoutingContext context, Integer status, Object data) {
		// Every payload, plain strings included, is pretty-printed JSON. So "Invalid id" is sent
		// as a quoted JSON string.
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
	
	private BaseBusiness getBusiness(RoutingContext context) {
		
		// Example: /api/order/7 becomes order/7 once the prefix is removed, and its first segment
		// "order" is the map key. An unknown segment yields null.
		String path = context.request().path().replace(API_PREFIX, "");
		path = path.split("/")[0];
		return mapInjectedBusiness.get(path);
	}
	
	private Class<? extends BaseEntity> getEntityClass(RoutingContext context) {
		
		BaseBusiness business = getBusiness(context);
		// Resolved the same way as in the constructor, from the first generic type argument of the
		// business class.
		ParameterizedType superType = (ParameterizedType) business.getClass().getGenericSuperclass();
		return (Class<? extends BaseEntity>) superType.getActualTypeArguments()[0];
	}
}
