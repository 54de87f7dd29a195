package sk.dordaro.android.eBookReader.eshopApi;

import java.io.Serializable;

public class WookyNotification implements Serializable {
	
	/**
	 * Fixed so that stored instances stay readable by Java serialization while the field set is
	 * unchanged.
	 */
	public static final long serialVersionUID = -5445273916320710344L;
	public String name;
	public String description;
	public Integer type;
	/**
	 * Transient, so the operation is not serialized; an instance read back from a stream has a
	 * null operation.
	 */
	public transient NotificationOperation operation;
	public String status;
	
	/**
	 * Enum for operation in notification
	 *
	 */
	public static enum NotificationOperation {
		set("set"), unset("unset");
		/**
		 * This is the command text sent for the operation; it matches the constant's name.
		 */
		public String command;

		private NotificationOperation(String command) {
			this.command = command;
		}

		public String getOperationCommand() {
			return command;
		}

	}
	
	/**
	 * A no-argument constructor that leaves all fields null.
	 */
	public WookyNotification() {}
		
	/**
	 * Get notification description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Get notification name
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Get operation in notification
	 * @return operation
	 */
	public NotificationOperation getOperation() {
		return operation;
	}
	
	/**
	 * Get notification status
	 * @return status
	 */
	public String getStatus() {
		return status;
	}
	
	/**
	 * Get notification type
	 * @return type
	 */
	public Integer getType() {
		return type;
	}
	
	/**
	 * Set notification description
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Set notification name
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Set notification operation
	 * @param operation
	 */
	public void setOperation(NotificationOperation operation) {
		this.operation = operation;
	}
	
	/**
	 * Set notification status
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Set notification type
	 * @param type
	 */
	public void setType(Integer type) {
		this.type = type;
	}
	
	public WookyNotification(Integer type, NotificationOperation operation, String name) {
		super();
		this.type = type;
		this.operation = operation;
		this.name = name;
	}
	
	/**
	 * The name stays null when this constructor is used.
	 */
	public WookyNotification(Integer type, NotificationOperation operation) {
		super();
		this.type = type;
		this.operation = operation;
	}
	
}
