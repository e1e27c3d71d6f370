/*
 * Shows the chat of one order: a header with the order number, a route subheader, a child
 * MessagesListFragment and a debounced send button. The order id comes from the arguments, or from
 * saved state when present, and builds a ChatChannel from that id as text and "order". setChannel
 * swaps in the service's copy of that channel when the service has one. While the service is
 * connected, a chat listener watches order updates; both that listener and setOrder pop the back
 * stack once the order has a cancel status. sendEnabled is kept even before the view exists and is
 * applied when the view is created.
 */
package su.zenlebex.client.foreground.authorized.orders.chat;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.orders.OrderStatusChecks;

import support.DebouncedClickListener;
import support.StringUtils;

import messages.MessagesListFragment;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.service.OrderCallback;

public class OrderChatChannelFragment extends BaseFragment {
	ChatChannel channel;
	int orderId;
	MessagesListFragment messagesFragment;
	OrderCallback.Stub chatListener;
	Order order;
	View rootView;
	boolean sendEnabled;

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		try {
			service.addChatListener(chatListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		reloadOrder();
	}

	@Override
	protected void onServiceDisconnected() {
		super.onServiceDisconnected();
		if (service != null) {
			try {
				service.removeChatListener(chatListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setOrderId runs before super.onCreate. While service is still null, setChannel keeps the
		// locally built channel and reloadOrder does nothing, so the order is first loaded by
		// onServiceConnected.
		setOrderId(requireArguments().getInt("orderId", 0));
		createChatListener();
		super.onCreate(savedInstanceState);
		// A saved orderId replaces the argument and rebuilds the channel a second time.
		restoreState(savedInstanceState);
	}

	public void createChatListener() {
		chatListener = new OrderCallback.Stub() {
			@Override
			public void onOrderUpdate(Order order) {
				View rootView = OrderChatChannelFragment.this.rootView;
				if (rootView == null) return;
				// Updates that arrive before onCreateView are dropped. Otherwise the check and the
				// navigation are posted to run on the root view's thread.
				rootView.post(new Runnable() {
					@Override
					public void run() {
						if (order == null) return;
						// Updates for any other order id are ignored.
						if (order.getId().equals(orderId)) {
							// Leave the chat once this order is closed
							if(OrderStatusChecks.isCancelStatus(order.getStatus())) {
								navController.popBackStack();
							}
						}
					}
				});
			}

			@Override
			public void onOrderStatus(int id, int status) {

			}
		};
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("orderId", orderId);
		super.onSaveInstanceState(outState);
	}

	protected void reloadOrder() {
		if (service != null) {
			try {
				setOrder(service.getOrderById(orderId));
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order_chat_channel, container, false);

		((TextView)rootView.findViewById(R.id.chatOrderHeader)).setText(getString(R.string.chat_order_header, orderId));

		Button sendMessageButton = (Button) rootView.findViewById(R.id.sendMessageButton);
		sendMessageButton.setOnClickListener(new DebouncedClickListener(1000L) {
			@Override
			public boolean onDebouncedClick(View v) {
				EditText messageEditText = (EditText) rootView.findViewById(R.id.messageEditText);
				sendChatMessage(messageEditText.getText().toString());
				messageEditText.setText("");
				return true;
			}
		});

		// Looking the child up by tag first reuses a list the child fragment manager has already
		// restored, instead of adding a second one. A new list gets whatever channel is set at
		// this moment.
		messagesFragment = (MessagesListFragment)getChildFragmentManager().findFragmentByTag("MessagesListFragment");
		if (messagesFragment == null) {
			messagesFragment = MessagesListFragment.newInstance(channel);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.messagesListFragment, messagesFragment, "MessagesListFragment");
			ft.commit();
		}

		// Applies a flag that was stored while no view existed, because setSendEnabled returns
		// early without a root view.
		setSendEnabled(sendEnabled);

		return rootView;
	}

	/**
	 * Joins the formatted pickup and destination with an arrow, for example "A → B". If one side
	 * is empty, only the other is returned, and with no order the result is "".
	 */
	protected String buildOrderSubheader() {
		if(order == null) return "";
		String theFrom = order.hasFrom() ? order.getFrom().formatAddress(requireContext()) : "";
		String the2 = order.hasDestination() ? order.getDestination().formatAddress(requireContext()) : "";
		if(StringUtils.isEmpty(theFrom)) return the2;
		if(StringUtils.isEmpty(the2)) return theFrom;
		return theFrom + " \u2192 " + the2;
	}

	public void restoreState(Bundle savedInstanceState) {
		if(savedInstanceState == null) return;
		setOrderId(savedInstanceState.getInt("orderId", 0));
	}

	public void sendChatMessage(String message) {
		// Both checks show a toast and send nothing. A RemoteException from sendMessage is
		// ignored.
		if (!sendEnabled) {
			Toast.makeText(requireContext(), getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(message)) {
			Toast.makeText(requireContext(), getResources().getText(R.string.enter_message), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			service.sendMessage(channel, new ChatMessage(channel, message), false);
		} catch (RemoteException e) {
		}
	}

	protected void setChannel(ChatChannel channel) {
		// recreate is true only when the new channel id equals the current channel's id. With no
		// current channel, the id is compared with "". messagesFragment.reload() runs only when
		// recreate is true.
		boolean recreate = channel.getId().equals(this.channel != null ? this.channel.getId() : "");
		this.channel = channel;
		if (service != null) {
			try {
				ChatChannel theChannel = service.getChannel(channel.getId());
				if(theChannel != null) {
					this.channel = theChannel;
				}
			} catch (RemoteException e) {
			}
		}
		reloadOrder();
		if (recreate && messagesFragment != null) {
			messagesFragment.reload();
		}
	}

	public void setSendEnabled(boolean enabled) {
		this.sendEnabled = enabled;
		if(rootView == null) return;
		Button sendMessageButton = (Button) rootView.findViewById(R.id.sendMessageButton);
		sendMessageButton.setEnabled(enabled);
	}

	public void setOrder(Order order) {
		this.order = order;
		if(rootView == null) return;
		((TextView)rootView.findViewById(R.id.chatOrderSubHeader)).setText(buildOrderSubheader());
		// A null order leaves sending enabled; otherwise sending follows hasChat(). A null order
		// or a cancel status then leaves the screen.
		setSendEnabled(this.order == null || this.order.hasChat());
		if(order == null || OrderStatusChecks.isCancelStatus(order.getStatus())) {
			navController.popBackStack();
		}
	}

	protected void setOrderId(int orderId) {
		this.orderId = orderId;
		setChannel(new ChatChannel(String.valueOf(this.orderId), "order"));
	}
}
