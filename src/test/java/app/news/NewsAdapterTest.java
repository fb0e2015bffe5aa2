package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tax.CategoryLabel;
import at.app.aas.taxAtHome.R;
import report.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class NewsAdapterTest {

    @Test
    public void storedAndBuiltInNewsAreListedNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        try (ItemRepository repository = new ItemRepository(context)) {
            repository.saveNews(new CategoryLabel(repository.nextNewsId(), "Neue Frist", "Text", "Kurz",
                    "Fristen", "TaxAtHome", "", ""));
        }

        NewsAdapter adapter = new NewsAdapter(context);
        adapter.loadNews();
        adapter.sortItems();

        int builtIn = context.getResources().getStringArray(R.array.title_news).length;
        assertEquals(builtIn + 1, adapter.getGroupCount());
        assertEquals("Neue Frist", adapter.getGroup(0).getKey());
        for (int i = 1; i < adapter.getGroupCount(); i++) {
            assertTrue(adapter.getGroup(i - 1).getIdentifier() >= adapter.getGroup(i).getIdentifier());
        }
    }
}
