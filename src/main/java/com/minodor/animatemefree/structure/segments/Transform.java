/*
 * Base node of a segment hierarchy: each Transform holds a rotation and scale relative to its
 * parent, an integer id and a list of children, and derives its world rotation, cumulative scale
 * and start position by walking up the parent chain. setParent keeps both sides of a parent link
 * in step, while execute and findById walk the tree depth-first in pre-order and stop at the first
 * hit. serialize and deserialize turn a whole subtree into nested JSON, using addSerialization and
 * loadDeserialization for each node and a type tag to pick the subclass to create. The inner State
 * class captures rotation and scale as keyframe values that can be interpolated and applied back.
 */
package com.minodor.animatemefree.structure.segments;

import com.minodor.animatemefree.App;
import com.minodor.animatemefree.structure.figure.Figure;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transform {
	private boolean isSelected = false;
	/**
	 * Scale relative to the parent; getScale multiplies it by each ancestor's scale.
	 */
	float scale = 1.0f;

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		// Example: a root at 2.0 with a child at 0.5 gives the child 1.0.
		float t_scale = scale;
		if (this.parent != null)
			t_scale *= this.parent.getScale();
		return t_scale;
	}

	public boolean getSelected() {
		return this.isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Shared counter for all instances. assignID pre-increments it, so the first generated id is
	 * 101; ids read in through setID move it past them, so a new id never repeats a loaded one.
	 */
	private static int highest_used_id = 100;

	/**
	 * -1 means no id has been set, and addSerialization then leaves the id out of the JSON.
	 */
	private int id = -1;

	public void setID(int inID) {
		this.id = inID;
		highest_used_id = Math.max(highest_used_id, inID);
	}

	public void assignID() {
		setID(++Transform.highest_used_id);
	}

	public int getID() {
		return this.id;
	}

	public int getParentID() {
		// A root reports 0 as its parent id.
		return this.parent != null ? this.parent.getID() : 0;
	}

	private float rotation = 0.0f;

	/**
	 * Public and mutable; adding to it directly does not set the child's parent field, which
	 * setParent does.
	 */
	public List<Transform> children = new ArrayList<Transform>();
	Transform parent = null;

	public int getChildCount() {
		return this.children.size();
	}

	public Transform getChildAt(int i) {
		return this.children.get(i);
	}

	// recusively search children
	public Transform getChild(int id) {
		// Pre-order depth-first: this node is matched first, then each child subtree in index
		// order, and the first match is returned; null if the id is nowhere in the subtree.
		Transform rv = this.getID() == id ? this : null;
		if (this.getID() != id) {
			int l_children = this.children.size();
			for (int i = 0; i < l_children; ++i) {
				rv = this.children.get(i).getChild(id);
				if (rv != null) {
					break;
				}
			}
			if (rv != null) {
				return rv;
			}
			return null;
		}
		return rv;
	}

	/**
	 * Returning true from execute stops the tree walk at that node.
	 */
	public static interface IExecutor {
		public boolean execute(Transform walkedTransform);
	}

	/**
	 * Execute the IExecutor for this Transform and all it's children
	 * 
	 * @param executor
	 *            Allows you to define your own execute function, for example
	 *            test the transform id and return true if it equals what you
	 *            want
	 * @return true if any of the executed functions return true and thus
	 *         stopping this method of executing more
	 */
	public boolean execute(IExecutor executor) {
		// The callback runs on this node before its children; the first true from any node ends
		// the walk and propagates up as true, so later siblings are not visited.
		boolean rv = executor.execute(this);
		if (!rv) {
			int l_children = this.children.size();
			for (int i = 0; i < l_children; ++i) {
				rv = this.children.get(i).execute(executor);
				if (rv) {
					break;
				}
			}
			if (rv) {
				return rv;
			}
			return false;
		}
		return rv;
	}

	/**
	 * Execute the IExecutor for all it's children (but not itself)
	 * 
	 * @param executor
	 *            Allows you to define your own execute function, for example
	 *            test the transform id and return true if it equals what you
	 *            want
	 * @return true if any of the executed functions return true and thus
	 *         stopping this method of executing more
	 */
	public boolean executeOnChildren(IExecutor executor) {
		boolean rv = false;
		int l_children = this.children.size();
		for (int i = 0; i < l_children; ++i) {
			rv = this.children.get(i).execute(executor);
			if (rv) {
				break;
			}
		}
		if (rv) {
			return rv;
		}
		return false;

	}

	public void setParent(Transform parent) {
		// Detaching from the old parent first keeps a node out of two children lists at once;
		// re-parenting to the same parent moves it to the end of that list, and null just detaches
		// it.
		if (this.parent != null) {
			this.parent.children.remove(this);
		}
		this.parent = parent;
		if (this.parent != null) {
			this.parent.children.add(this);
		}
	}

	public Transform getParent() {
		return this.parent;
	}

	public float getStartPositionX() {
		// Segments chain end to start: a node begins where its parent ends, and a root begins at
		// the origin.
		return this.parent != null ? this.parent.getEndPositionX() : 0.0f;
	}

	public float getStartPositionY() {
		return this.parent != null ? this.parent.getEndPositionY() : 0.0f;
	}

	public float getEndPositionX() {
		// In this class a node has no length, so its end equals its start.
		return getStartPositionX();
	}

	public float getEndPositionY() {
		return getStartPositionY();
	}

	public float getRotation() {
		return this.rotation;
	}

	public float getWorldRotation() {
		if (this.parent != null) {
			// World rotation is the sum of local rotations up to the root, e.g. parent 30 and
			// child 45 give 75.
			return this.parent.getWorldRotation() + this.rotation;
		}
		return this.rotation;
	}

	/** sets the rotation of this transform relative to its parent */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setWorldRotation(float rotation) {
		if (this.parent != null) {
			// Solves for the local value that yields the requested world rotation: with a parent
			// at 30, asking for 90 stores 60.
			setRotation(rotation - this.parent.getWorldRotation());
		} else {
			setRotation(rotation);
		}
	}

	public void setWorldRotation(float destX, float destY) {
		if (this.parent != null) {
			// Sets the local rotation so the world rotation comes out as zero.
			setRotation(0 - this.parent.getWorldRotation());
		} else {
			setRotation(0);
		}
	}

	public void loadSerialization(JSONObject jsonObj, boolean onlyLoadStructure) throws JSONException {
		if (!onlyLoadStructure) {
			// Rotation is stored as the raw int bits of the float, as addSerialization writes it;
			// with onlyLoadStructure set, only the id is read.
			this.rotation = Float.intBitsToFloat(jsonObj.getInt("rotation"));
		}
		if (jsonObj.has("id"))
			this.setID(jsonObj.getInt("id"));
	}

	public class DeserializeException extends Exception {

	}

	public JSONObject serialize() {
		// Writes this node's own fields, then nests each child's full serialization under
		// "children" in list order; an exception is printed and the partly filled object is still
		// returned.
		JSONObject jsonObj = new JSONObject();
		try {
			addSerialization(jsonObj);
			JSONArray jsonChildren = new JSONArray();
			for (int i = 0; i < this.children.size(); ++i) {
				JSONObject jsonChild = this.children.get(i).serialize();
				jsonChildren.put(jsonChild);
			}
			jsonObj.put("children", jsonChildren);
		} catch (Exception e) {
			// report error
			e.printStackTrace();
		}
		return jsonObj;
	}

	public void deserialize(JSONObject jsonObj) throws DeserializeException {
		// Own fields are read before the children, through the overridable loadDeserialization; a
		// missing or malformed "children" array ends up as a DeserializeException.
		loadDeserialization(jsonObj);
		try {
			JSONArray jsonChildren = jsonObj.getJSONArray("children");
			for (int i = 0; i < jsonChildren.length(); ++i) {
				JSONObject jsonObjChild = jsonChildren.getJSONObject(i);
				Transform transformChild;
				String type = jsonObjChild.getString("type");
				// switch to check type
				try {
					// Both the long class-name tags and the short tags written by addSerialization
					// are accepted; any other tag raises a RuntimeException, which the outer catch
					// turns into a DeserializeException.
					if (type
							.contentEquals("com.minodor.animatemefree.structure.Segments.Circle")
							|| type.contentEquals("segment_circle")) {
						transformChild = new Circle();
					} else if (type.contentEquals("com.minodor.animatemefree.structure.Segments.Line")
							|| type.contentEquals("segment_line")) {
						transformChild = new Line();
					} else if (type
							.contentEquals("com.minodor.animatemefree.structure.Segments.BlankSegment")
							|| type.contentEquals("segment_blank")) {
						transformChild = new BlankSegment();
					} else {
						throw new Exception("Unknown segment type");
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Segment class not found");
				}
				// The child reads its own subtree before being attached, and setParent appends it,
				// so children end up in JSON order.
				transformChild.deserialize(jsonObjChild);
				transformChild.setParent(this);
			}
		} catch (Exception e) {
			// report error
			e.printStackTrace();
			throw new DeserializeException();
		}
	}

	/**
	 * All children should override this and call this super()
	 */
	protected void addSerialization(JSONObject jsonObj) {
		try {

			// The type tag is what deserialize uses to choose the class to create for each child.
			if (this instanceof Figure) {
				jsonObj.put("type", "segment_figure");
			} else if (this instanceof Circle) {
				jsonObj.put("type", "segment_circle");
			} else if (this instanceof Line) {
				jsonObj.put("type", "segment_line");
			} else if (this instanceof BlankSegment) {
				jsonObj.put("type", "segment_blank");
			} else {
				throw new RuntimeException("Child class type not recognized");
			}
			if (this.getID() != -1)
				jsonObj.put("id", this.getID());
			// Floats are written as their int bit pattern so they reload exactly, with no decimal
			// rounding.
			jsonObj.put("rotation", Float.floatToIntBits(rotation));
			jsonObj.put("scale", Float.floatToIntBits(scale));
		} catch (Exception e) {
			// report error
			e.printStackTrace();
		}
	}

	/**
	 * All children should override this and call this super()
	 */
	protected void loadDeserialization(JSONObject jsonObj) {
		try {
			// The id is read first, so if rotation or scale is missing the id is still set and the
			// remaining fields keep their old values.
			if (jsonObj.has("id"))
				this.setID(jsonObj.getInt("id"));
			this.setRotation(Float.intBitsToFloat(jsonObj.getInt("rotation")));
			this.setScale(Float.intBitsToFloat(jsonObj.getInt("scale")));
		} catch (Exception e) {
			// report error
			e.printStackTrace();
		}
	}
	public class State
	{
		/**
		 * Maps a field name to the decimal string of the float's bit pattern, e.g. 1.0f is stored
		 * as "1065353216".
		 */
		public HashMap<String, String> stateValues = new HashMap<String, String>();

		protected State() {
		}
		public Transform getTransform()
		{
			return Transform.this;
		}
		/**
		 * Writes these values back into the Transform this state was taken from.
		 */
		public void apply() {
			
			Transform.this.applyFrameData(this);
			
			}
		float TWO_PI = (float) Math.PI * 2.0f;
		public State interpolate(State right, float percent)
		{
			
			// The result belongs to the same Transform; every key of this state must also be in
			// right, or parsing its missing value throws.
			State rv = new State();
			if (right==null)
				{
				App.tracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(
						"Transform:Interpolate (line 351) - right frame was null")
				.setFatal(true).build());
				
				}
			for (Map.Entry<String,String> stateValue:stateValues.entrySet())
			{
				String leftValueString = stateValue.getValue();
				String rightValueString = right.stateValues.get(stateValue.getKey());
				float leftValue = Float.intBitsToFloat(Integer.parseInt(leftValueString));
				float rightValue = Float.intBitsToFloat(Integer.parseInt(rightValueString));
				if (!stateValue.getKey().contentEquals("rotation"))
				{
					// Plain linear blend, e.g. scale 1.0 to 2.0 at percent 0.25 gives 1.25.
					float interpolatedValue = lerp(leftValue, rightValue, percent);
						String interpolatedValueString = Integer
								.toString(Float.floatToIntBits(interpolatedValue));
						rv.stateValues.put(stateValue.getKey(), interpolatedValueString);
				}
				else
				{
					//take away full rotations first
					leftValue %= 360f;
					// Java's % keeps the sign, so -370 becomes -10 rather than 350; radianShortest
					// handles either sign.
					rightValue %= 360f;

					//radian lerp
					float interpolatedValue = radianLerp((float)Math.toRadians(leftValue),(float)Math.toRadians(rightValue),percent);
					interpolatedValue = (float)Math.toDegrees(interpolatedValue);
					String interpolatedValueString = Integer
							.toString(Float.floatToIntBits(interpolatedValue));
					rv.stateValues.put(stateValue.getKey(), interpolatedValueString);
				}
			}
			return rv;
		}
		float radianAbs(float angle) {
			// Wraps an angle into the range 0 to 2π by adding or removing whole turns.
			while (angle < 0) {
				angle += TWO_PI;
			}
			while (angle > TWO_PI) {
				angle -= TWO_PI;
			}
			return angle;
		}

		float radianLerp(float left, float right, float percent) {
			float D = radianShortest(left, right);
			return D * percent + left;
		}

		float radianShortest(float left, float right) {
			// D is the positive turn from left to right and D2 the negative one, and the smaller
			// in size wins; for left 350° and right 10° in radians, D is 20° and D2 is -340°, so D
			// is kept.
			float D = radianAbs(right - left);
			float D2 = -radianAbs(left - right);
			if (Math.abs(D) > Math.abs(D2))
				D = D2;
			return D;
		}
		float lerp(float left, float right, float percent)
		{
			return (right - left)* percent + left;
		}
		public JSONObject serialize() {
			// Output shape is {"values": {key: bitString, ...}}, which deserialize reads back.
			JSONObject jsonObj = new JSONObject();
			try {
				JSONObject values = new JSONObject();
				for (Map.Entry<String,String> stateValue:stateValues.entrySet())
				{
					values.put(stateValue.getKey(), stateValue.getValue());
				}
				jsonObj.put("values", values);
			} catch (Exception e) {

				e.printStackTrace();
			}
			return jsonObj;
		}

		void deserialize(JSONObject jsonObject) {
			// Clearing first means the map holds only what this JSON provides; on a failure
			// partway through, the keys already read stay.
			stateValues.clear();
			try {
				JSONObject values = jsonObject.getJSONObject("values");
				Iterator<String> keys = values.keys(); 
				while(keys.hasNext())
				{
					String key = keys.next();
					String value = values.getString(key);
					stateValues.put(key, value);
				}
				
			} catch (Exception e) {
				// report error
				e.printStackTrace();
			}
		}
	}
	public State deserializeState(JSONObject jsonObject) throws JSONException
	{
		State rv = new State();
		rv.deserialize(jsonObject);
		return rv;
	}
	/*
	 * add this info to the frame
	 * 
	 */
	
	protected void addFrameData(State frame)
	{
		//rotation scale  
		
		frame.stateValues.put("rotation",Integer.toString(Float.floatToIntBits(this.rotation)));
		// applyFrameData reads exactly these keys, and a key missing from a frame makes
		// Integer.parseInt fail on null there.
		frame.stateValues.put("scale",Integer.toString(Float.floatToIntBits(this.scale)));
	}
	protected void applyFrameData(State frame)
	{
		//rotation scale  
		this.rotation= Float.intBitsToFloat(Integer.parseInt(frame.stateValues.get("rotation")));
		this.scale = Float.intBitsToFloat(Integer.parseInt(frame.stateValues.get("scale")));
	}

	/** get the information for this class for the Keyframe */
	public State getState() {
		// Snapshot of the current values, which apply later restores onto this Transform.
		State rv = new State();
		addFrameData(rv);
		return rv;
	}
	/** Finds a child on any position in hierarchy*/
	public Transform findById(final int id) {

		// The anonymous executor cannot assign a local variable of this method, so the match is
		// stored in this holder instead.
		class Wrapper
		{
			private Transform returnTransform = null;
			Transform getReturnTransform() {
				return returnTransform;
			}

			void setReturnTransform(Transform returnTransform) {
				this.returnTransform = returnTransform;
			}
		};

		final Wrapper wrapper = new Wrapper();
		this.execute(new IExecutor() {
			Transform returnTransform = null;

			@Override
			public boolean execute(Transform walkedTransform) {
				boolean rv = false;
				// Returning true on the first match stops the walk, so with duplicate ids the
				// first in pre-order wins; null is returned when none matches.
				if (walkedTransform.getID() == id) {
					wrapper.setReturnTransform(walkedTransform);
					rv = true;
				}

				return rv;
			}
		});
		return wrapper.getReturnTransform();
	}
}
