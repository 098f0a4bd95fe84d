/*
 * Mutable message pairing a type code with an id, a model and an arbitrary payload. The setters
 * return this, so calls can be chained.
 */
package app.model;

public class LiveDataModel {

	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	/**
	 * Meant to hold one of the TYPE constants, but any int is accepted.
	 */
	public int type;
	public int id;
	public BaseModel model;
	public Object data;

	public LiveDataModel setData(Object data) {
		this.data = data;
		return this;
	}

	public LiveDataModel setId(int id) {
		this.id = id;
		return this;
	}

	public LiveDataModel setType(int type) {
		this.type = type;
		return this;
	}

	@Override
	public String toString() {
		return "LiveDataModel{" +
		       "type=" + type +
		       ", id=" + id +
		       ", model=" + model +
		       ", data=" + data +
		       '}';
	}
}
