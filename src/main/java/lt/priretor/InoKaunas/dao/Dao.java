/*
 * Generic int-keyed storage contract: store returns the key; delete, find one, list all.
 */
package lt.priretor.InoKaunas.dao;

import java.util.List;

public interface Dao<T> {

	public abstract int store(T ob);

	public abstract void delete(int key);

	public abstract T findById(int key);

	public abstract List<T> findAll();

}
