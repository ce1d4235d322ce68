/*
 * Servlet filter that looks up a JNDI DataSource in init and registers the record domain that maps
 * the names Build and Portal to their classes and links portals back to their builds. Each request
 * gets its own connection, wrapped in an Sql whose id comes from a counter. The rest of the filter
 * chain then runs inside SqlContext.txn, and the Sql is closed afterwards.
 */
package nl.syderen.rme;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.sql.DataSource;

import net.mivivel.sql.Sql;
import net.mivivel.sql.SqlContext;
import net.mivivel.sql.data.Fetcher;
import net.mivivel.sql.data.Record;
import net.mivivel.sql.data.RecordManagerDomain;
import net.mivivel.sql.dialects.MySqlConnectionConfiguration;

import nl.syderen.rme.dao.Build;
import nl.syderen.rme.dao.Portal;
import nl.milavel.rme.common.UriRulesFilter;

public class SqlContextFilter extends UriRulesFilter {
	private DataSource dataSource;
	/**
	 * Shared by concurrent requests, so it is atomic; the first request gets id 1, the next 2, and
	 * so on.
	 */
	private final AtomicInteger id_gen = new AtomicInteger();
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		super.init(config);

		try {
			final Context initCtx = new InitialContext();
			final Context envCtx = (Context) initCtx.lookup("java:comp/env");
			dataSource = (DataSource) envCtx.lookup("jdbc/essent-manui");
		} catch (Exception exc) {
			throw new ServletException(exc);
		}
		
		RecordManagerDomain.Access.register(new RecordManagerDomain() {
			@Override
			public <T extends Record<T>> Class<T> lookup(String simpleName) {
				// Names are matched exactly, so only "Build" and "Portal" resolve; any other name
				// returns null.
				if (simpleName.equals("Build"))
					return (Class<T>) (Class) Build.class;
				if (simpleName.equals("Portal"))
					return (Class<T>) (Class) Portal.class;
				return null;
			}
			@Override
			public <T extends Record<T>> T newRecord(Class<T> type) {
				return null;
			}
			@Override
			public void resolveInboundForeignKeys(Fetcher f) {
				// Every fetched entity first gets a new Meta, so portal lists start empty instead
				// of growing on each resolve.
				for (Build build : f.getEntities(Build.class))
					build.$meta = new Build.Meta();
				for (Portal portal : f.getEntities(Portal.class))
					portal.$meta = new Portal.Meta();
				for (Portal portal : f.getEntities(Portal.class))
					if (portal.build != null && portal.build.isResolved())
						portal.build.value().$meta.portals.add(portal);
			}
		});
	}
	

	@Override
	public void doFilterImpl(final ServletRequest req, final ServletResponse resp, final FilterChain chain) throws IOException, ServletException {
		try {
			Connection conn = dataSource.getConnection();
			MySqlConnectionConfiguration.configure(conn, false);
			final Sql sql = new Sql(conn, id_gen.incrementAndGet());
			try {
				SqlContext.<Void>txn(sql, new Sql.Txn<Void>() {
					@Override
					public Void exec(Sql conn) throws SQLException {
						try {
							chain.doFilter(req, resp);
							return null;
						} catch (IOException | ServletException exc) {
							throw new IllegalStateException(exc);
						}
					}
				});
			} finally {
				// Runs in finally, so the Sql is closed even when the chain or the transaction
				// throws.
				sql.close(null);
			}
		} catch (Exception exc) {
			throw new ServletException(exc);
		}
	}
}
