/*
 * Starts message consumers once the Spring Boot application is running and stops them on shutdown.
 * run calls init, which gathers enabled consumer settings from ConsumerConfig beans and from the
 * KtConsumer beans' own subscriptions. It resolves a handler for each entry and builds one
 * Runnable per requested consumer instance: Pulsar-backed for server type "2", Kafka-backed
 * otherwise. All runners go to a fixed-size pool held in a field, which destroy interrupts and
 * briefly waits on.
 */
package com.belvodor.register;

import com.belvodor.config.ConsumerConfig;
import com.belvodor.config.ConsumerConfig.ConsumerProperty;
import com.belvodor.config.KtKafkaProperties;
import com.belvodor.factory.DefaultThreadFactory;
import com.belvodor.service.KtConsumer;
import com.belvodor.service.kafka.KafkaConsumerServiceImpl;
import com.belvodor.service.pulsar.PulsarConsumerServiceImpl;
import com.belvodor.util.KtKafkaContextProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ObjectUtils;

public class KafkaConsumerContext implements ApplicationRunner {

    private final static Logger log = LoggerFactory.getLogger(KafkaConsumerContext.class);

    private static final ThreadFactory THREAD_FACTORY = new DefaultThreadFactory("consumer-pool-%d");

    private final ApplicationContext applicationContext;
    private final KtKafkaProperties ktKafkaProperties;
    /**
     * Stays null until init produces at least one runner; destroy checks this before shutting
     * down.
     */
    private ThreadPoolExecutor kafkaConsumerThreadPool = null;

    public KafkaConsumerContext(ApplicationContext applicationContext, KtKafkaProperties ktKafkaProperties) {
        this.applicationContext = applicationContext;
        this.ktKafkaProperties = ktKafkaProperties;
    }

    /**
     * Adapts the String handler to each backend: the returned Runnable passes on only the record
     * value, so keys and other record data never reach the handler.
     */
    private Runnable getConsumer(ConsumerConfig.ConsumerProperty config, KtKafkaProperties properties, Consumer<String> consumer) {
        if ("2".equals(properties.getServerType())) {
            // Pulsar消费者
            return new PulsarConsumerServiceImpl(config, properties,
                    record -> consumer.accept(record.value()));
        } else {
            // Kafka消费者
            return new KafkaConsumerServiceImpl(config, properties.getBrokers(),
                    record -> consumer.accept(record.value()));
        }
    }

    public void init() {
        // 获取所有消费者配置
        List<ConsumerProperty> consumerProperties = getConsumerProperties();
        if (consumerProperties.isEmpty()) {
            log.info("未配置或开启有效的消费者");
            return;
        }
        List<Runnable> consumerRunnerList = new ArrayList<>();
        for (ConsumerProperty config : consumerProperties) {
            Integer consumerCount = config.getConsumerCount();
            // Entries with a null or zero count are skipped; a negative count also adds nothing,
            // because the loops below never run.
            if (null == consumerCount || 0 == consumerCount) {
                continue;
            }
            Class<? extends KtConsumer> handler = config.getHandler();
            KtConsumer processor = config.getProcessor();
            KtConsumer consumer;
            // A processor object set on the entry wins over lookup by handler class;
            // getConsumerProperties guarantees the handler is non-null whenever the processor is
            // null.
            if (null != processor) {
                consumer = processor;
            } else {
                // 从spring上下文获取处理类实例
                consumer = applicationContext.getBeanProvider(handler).getIfAvailable();
            }
            if (null == consumer) {
                try {
                    Object ktConsumerImpl = getHandlerInstance(handler);
                    if (null == ktConsumerImpl) {
                        log.info("getHandlerInstance 失败：{}", handler.getName());
                        continue;
                    } else {
                        log.info("getHandlerInstance 成功：{}", handler.getName());
                    }
                    // Looked up once per entry; this Method and the single constructed instance
                    // are shared by all consumerCount runners of that entry.
                    Method method = handler.getMethod("onMessage", String.class);
                    for (int i = 0; i < consumerCount; ++i) {
                        Runnable runner = getConsumer(config, ktKafkaProperties,
                                message -> {
                                    try {
                                        method.invoke(ktConsumerImpl, message);
                                    } catch (Exception e) {
                                        log.info("消费者处理消息异常：{}\n处理类{},\n消息：{}", e.getMessage(), handler.getName(), message);
                                        e.printStackTrace();
                                    }
                                });
                        consumerRunnerList.add(runner);
                    }
                } catch (Exception e) {
                    log.info("实例化消费者失败:{},消费者类为{}\n", e.getMessage(), handler.getName());
                    e.printStackTrace();
                }
                continue;
            }
            for (int i = 0; i < consumerCount; ++i) {
                Runnable runner = getConsumer(config, ktKafkaProperties, consumer::onMessage);
                consumerRunnerList.add(runner);
            }
        }

        // 开启消费者
        int size = consumerRunnerList.size();
        if (0 == size) {
            return;
        }
        // Core and maximum size both equal the runner count, so each runner gets its own thread at
        // once; for example, counts of 2, 1 and 0 give 3 runners and a 3-thread pool. The bounded
        // queue and AbortPolicy only matter for submissions beyond that count, which init never
        // makes.
        kafkaConsumerThreadPool = new ThreadPoolExecutor(
                size,
                size,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(size),
                THREAD_FACTORY,
                new ThreadPoolExecutor.AbortPolicy()
        );
        consumerRunnerList.forEach(kafkaConsumerThreadPool::submit);
        log.info("[{}]个kafka消费者已全部启动完成", consumerRunnerList.size());
    }

    private List<ConsumerProperty> getConsumerProperties() {
        // 获取所有消费者配置
        // 1、spring上下文注册的ConsumerConfig类型的配置 消费者配置支持注册多个，该配置中的消费者配置
        List<ConsumerProperty> consumerPropertyConsumers = applicationContext.getBeansOfType(ConsumerConfig.class)
                .values().stream()
                .map(ConsumerConfig::getConsumers)
                .filter(kafkaConsumers -> !ObjectUtils.isEmpty(kafkaConsumers))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // 2、spring上下文注册的consumer类型的配置 这些类也需要包含 Component 注解
        List<ConsumerProperty> registeredConsumers = applicationContext.getBeansOfType(KtConsumer.class)
                .values().stream()
                .map(register -> {
                    // Called on every KtConsumer bean; beans returning null or an empty list
                    // contribute nothing.
                    List<? extends ConsumerProperty> subscrible = register.subscrible();
                    if (ObjectUtils.isEmpty(subscrible)) {
                        return null;
                    }
                    return subscrible.stream()
                            // 对没有包含handler属性的赋值
                            .peek(sub -> {
                                // Mutates the returned settings object, filling in the bean's
                                // runtime class so init can later find the bean or construct one
                                // by that class.
                                if (null == sub.getHandler()) {
                                    sub.setHandler(register.getClass());
                                }
                            })
                            .collect(Collectors.toList());
                })
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Entries from ConsumerConfig beans come first, then those from KtConsumer beans, with
        // duplicates kept. An entry survives only when enabled and naming a handler class or a
        // processor, which init relies on.
        List<ConsumerProperty> consumerProperties = Stream.of(consumerPropertyConsumers, registeredConsumers)
                .flatMap(Collection::stream).filter(Objects::nonNull)
                .filter(ConsumerProperty::getEnable)
                .filter(property -> null != property.getHandler() || null != property.getProcessor())
                .collect(Collectors.toList());
        // 此时收集了所有的有效消费者配置
        return consumerProperties;
    }

    private Object getHandlerInstance(Class<? extends KtConsumer> handlerClz)
            throws InvocationTargetException, InstantiationException, IllegalAccessException {
        // getConstructors returns public constructors only, so a class with none makes this method
        // return null.
        Constructor<?>[] constructors = handlerClz.getConstructors();
        // 无参构造方法参数个数排第一 所以不用改
        List<Constructor<?>> sortedConstructors = Arrays.stream(constructors)
                // 升序排序
                .sorted(Comparator.comparing(Constructor::getParameterCount))
                .collect(Collectors.toList());
        // Only the first constructor after sorting is ever tried, since both branches return. A
        // public no-arg constructor is therefore preferred; otherwise the one with the fewest
        // parameters is filled with one KtKafkaContextProvider bean per parameter type.
        for (Constructor<?> constructor : sortedConstructors) {
            // 获取构造方法参数
            if (constructor.getParameterCount() == 0) {
                return constructor.newInstance();
            }
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(KtKafkaContextProvider::getBean).toArray();
            return constructor.newInstance(args);
        }
        return null;
    }

    @PreDestroy
    public void destroy() throws Exception {
        // Kafka线程池关闭
        if (kafkaConsumerThreadPool != null) {
            // shutdownNow interrupts the consumer threads; the wait is capped at three seconds,
            // and the logged flag tells whether all of them ended in time.
            kafkaConsumerThreadPool.shutdownNow();
            boolean termination = kafkaConsumerThreadPool.awaitTermination(3, TimeUnit.SECONDS);
            log.info("关闭kafka线程池{}", termination);
        }
    }

    @Override
    public void run(ApplicationArguments args) {
        // Spring Boot calls this after the context has started, so consumers begin only once all
        // beans exist.
        init();
    }
}
