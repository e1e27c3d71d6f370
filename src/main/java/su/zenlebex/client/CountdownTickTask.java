/*
 * One countdown tick: decrements the shared secondsLeft and relabels the button; e.g. at 5 it
 * becomes "<cash_accepted> (4)".
 */
package su.zenlebex.client;

    class CountdownTickTask implements Runnable {
        final CountdownTask countdown;

        CountdownTickTask(CountdownTask countdown) {
            this.countdown = countdown;
        }

        @Override
        public void run() {
            countdown.secondsLeft--;
            countdown.button.setText(String.format("%s (%s)", countdown.callback.activity.getString(R.string.cash_accepted), countdown.secondsLeft));
        }
    }
